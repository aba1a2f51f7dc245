// Placeholder: the visualizer program "simplicity_galaxy__basic_audio_visualizer" is drawn by a renderer that is not rebuilt here.
