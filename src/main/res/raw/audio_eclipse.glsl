// Placeholder: the visualizer program "audio_eclipse" is drawn by a renderer that is not rebuilt here.
