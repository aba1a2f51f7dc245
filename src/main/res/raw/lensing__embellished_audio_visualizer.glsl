// Placeholder: the visualizer program "lensing__embellished_audio_visualizer" is drawn by a renderer that is not rebuilt here.
