// Placeholder: the visualizer program "audio_surf_iii" is drawn by a renderer that is not rebuilt here.
