// Placeholder: the visualizer program "corner" is drawn by a renderer that is not rebuilt here.
