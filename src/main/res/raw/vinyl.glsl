// Placeholder: the visualizer program "vinyl" is drawn by a renderer that is not rebuilt here.
