// Placeholder: the visualizer program "lensing__basic_audio_visualizer" is drawn by a renderer that is not rebuilt here.
