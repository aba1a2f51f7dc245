// Placeholder: the visualizer program "embellished_audio_visualizer" is drawn by a renderer that is not rebuilt here.
