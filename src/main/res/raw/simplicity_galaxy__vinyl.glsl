// Placeholder: the visualizer program "simplicity_galaxy__vinyl" is drawn by a renderer that is not rebuilt here.
