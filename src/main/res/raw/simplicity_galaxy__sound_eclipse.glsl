// Placeholder: the visualizer program "simplicity_galaxy__sound_eclipse" is drawn by a renderer that is not rebuilt here.
