// Placeholder: the visualizer program "sound_eclipse" is drawn by a renderer that is not rebuilt here.
