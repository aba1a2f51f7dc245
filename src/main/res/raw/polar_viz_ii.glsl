// Placeholder: the visualizer program "polar_viz_ii" is drawn by a renderer that is not rebuilt here.
