// Placeholder: the visualizer program "audio_eclipse_ii" is drawn by a renderer that is not rebuilt here.
