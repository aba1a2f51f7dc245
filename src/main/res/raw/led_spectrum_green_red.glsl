// Placeholder: the visualizer program "led_spectrum_green_red" is drawn by a renderer that is not rebuilt here.
