// Placeholder: the visualizer program "fractal" is drawn by a renderer that is not rebuilt here.
