/*
 * Launch entry whose type MusicBrowserActivity.onCreate checks to force showPlayer before intent
 * extras are read.
 */
package com.selneria.jetaudio;

import android.os.Bundle;

import unnamed.Logger;

public class PlayerLaunchActivity extends MusicBrowserActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.log("PlayerLaunch : onCreate()\n");
    }
}
