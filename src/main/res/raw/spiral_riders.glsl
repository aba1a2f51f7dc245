// Placeholder: the visualizer program "spiral_riders" is drawn by a renderer that is not rebuilt here.
