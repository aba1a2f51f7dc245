// Placeholder: the visualizer program "temp" is drawn by a renderer that is not rebuilt here.
