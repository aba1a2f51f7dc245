// Placeholder: the visualizer program "lensing" is drawn by a renderer that is not rebuilt here.
