// Placeholder: the visualizer program "ambilight" is drawn by a renderer that is not rebuilt here.
