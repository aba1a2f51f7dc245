// Placeholder: the visualizer program "lensing__sound_eclipse_rpm" is drawn by a renderer that is not rebuilt here.
