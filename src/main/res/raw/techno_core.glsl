// Placeholder: the visualizer program "techno_core" is drawn by a renderer that is not rebuilt here.
