// Placeholder: the visualizer program "simplicity_galaxy__rainbow_soundviz" is drawn by a renderer that is not rebuilt here.
