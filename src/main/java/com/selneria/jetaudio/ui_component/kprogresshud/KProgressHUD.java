package com.selneria.jetaudio.ui_component.kprogresshud;

import android.content.Context;

/**
 * The ProgressHud as MediaListLoader and JAlbumartDownloader call it, through one-letter
 * builder names: m speed, p grace time, r minimum show time, o dim amount, u show, k dismiss
 * (the readable calls with the same values are in AlbumTracksBrowserActivity).
 */
public class KProgressHUD extends ProgressHud {

    private KProgressHUD(Context context) {
        super(context);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    @Override
    public KProgressHUD setStyle(Style style) {
        super.setStyle(style);
        return this;
    }

    public KProgressHUD m(int speed) {
        setAnimationSpeed(speed);
        return this;
    }

    public KProgressHUD p(int ms) {
        setGraceTime(ms);
        return this;
    }

    public KProgressHUD r(int ms) {
        setMinShowTime(ms);
        return this;
    }

    public KProgressHUD o(float amount) {
        setDimAmount(amount);
        return this;
    }

    public void u() {
        show();
    }

    public void k() {
        dismiss();
    }
}
