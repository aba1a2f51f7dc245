// Placeholder: the visualizer program "dancing_dots_mix" is drawn by a renderer that is not rebuilt here.
