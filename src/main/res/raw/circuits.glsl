// Placeholder: the visualizer program "circuits" is drawn by a renderer that is not rebuilt here.
