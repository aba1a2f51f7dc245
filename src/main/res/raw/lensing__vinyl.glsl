// Placeholder: the visualizer program "lensing__vinyl" is drawn by a renderer that is not rebuilt here.
