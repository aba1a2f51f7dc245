// Placeholder: the visualizer program "quasicrystal" is drawn by a renderer that is not rebuilt here.
