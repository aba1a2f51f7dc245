// Placeholder: the visualizer program "basic_audio_visualizer" is drawn by a renderer that is not rebuilt here.
