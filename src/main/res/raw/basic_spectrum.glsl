// Placeholder: the visualizer program "basic_spectrum" is drawn by a renderer that is not rebuilt here.
