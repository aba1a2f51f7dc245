// Placeholder: the visualizer program "enhanced_spectrum" is drawn by a renderer that is not rebuilt here.
