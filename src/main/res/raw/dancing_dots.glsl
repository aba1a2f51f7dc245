// Placeholder: the visualizer program "dancing_dots" is drawn by a renderer that is not rebuilt here.
