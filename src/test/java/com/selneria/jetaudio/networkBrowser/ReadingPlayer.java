// Test player: the host's player, which also reads a stream handed to it from start to end, as a device's player does.
package com.selneria.jetaudio.networkBrowser;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ReadingPlayer extends ShadowMediaPlayer {
    /** What the last stream handed to a player held. */
    static volatile byte[] read;

    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = source.readAt(got.size(), buf, 0, buf.length)) > 0; )
            got.write(buf, 0, n);
        read = got.toByteArray();
        super.setDataSource(source);
    }
}
