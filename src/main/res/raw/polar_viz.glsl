// Placeholder: the visualizer program "polar_viz" is drawn by a renderer that is not rebuilt here.
