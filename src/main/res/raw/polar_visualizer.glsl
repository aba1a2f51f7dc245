// Placeholder: the visualizer program "polar_visualizer" is drawn by a renderer that is not rebuilt here.
