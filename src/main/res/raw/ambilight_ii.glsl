// Placeholder: the visualizer program "ambilight_ii" is drawn by a renderer that is not rebuilt here.
