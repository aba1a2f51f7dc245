// Placeholder: the visualizer program "rainbow_spectrum" is drawn by a renderer that is not rebuilt here.
