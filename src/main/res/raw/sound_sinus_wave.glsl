// Placeholder: the visualizer program "sound_sinus_wave" is drawn by a renderer that is not rebuilt here.
