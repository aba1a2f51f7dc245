// Placeholder: the visualizer program "simplicity_galaxy" is drawn by a renderer that is not rebuilt here.
