// Placeholder: the visualizer program "circuits_canvas" is drawn by a renderer that is not rebuilt here.
