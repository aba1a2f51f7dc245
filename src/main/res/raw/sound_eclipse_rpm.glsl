// Placeholder: the visualizer program "sound_eclipse_rpm" is drawn by a renderer that is not rebuilt here.
