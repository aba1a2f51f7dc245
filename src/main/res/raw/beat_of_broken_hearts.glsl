// Placeholder: the visualizer program "beat_of_broken_hearts" is drawn by a renderer that is not rebuilt here.
