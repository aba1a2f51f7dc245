// Placeholder: the visualizer program "dancing_lights" is drawn by a renderer that is not rebuilt here.
