/*
 * Launch entry that runs MusicBrowserActivity's startup unchanged; the playlist to play still
 * comes from the intent's extra.
 */
package com.selneria.jetaudio;

import android.os.Bundle;

import unnamed.Logger;

public class PlaylistLaunchActivity extends MusicBrowserActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Logger.log("PlaylistLaunch : onCreate()\n");
    }
}
