// Placeholder: the visualizer program "dancing_dots_ii" is drawn by a renderer that is not rebuilt here.
