// Placeholder: the visualizer program "lensing__rainbow_soundviz" is drawn by a renderer that is not rebuilt here.
