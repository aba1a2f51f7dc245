// Placeholder: the visualizer program "io" is drawn by a renderer that is not rebuilt here.
