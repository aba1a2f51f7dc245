// Placeholder: the visualizer program "lensing__enhanced_spectrum" is drawn by a renderer that is not rebuilt here.
