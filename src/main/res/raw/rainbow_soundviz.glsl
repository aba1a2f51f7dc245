// Placeholder: the visualizer program "rainbow_soundviz" is drawn by a renderer that is not rebuilt here.
