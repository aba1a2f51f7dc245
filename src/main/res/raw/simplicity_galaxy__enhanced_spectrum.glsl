// Placeholder: the visualizer program "simplicity_galaxy__enhanced_spectrum" is drawn by a renderer that is not rebuilt here.
