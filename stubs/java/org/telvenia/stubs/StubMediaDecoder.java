/*
 * Stand-in for the device's media decoder under Robolectric, not part of the app: a MediaPlayer
 * shadow that, when the app hands it a MediaDataSource, reads the WAV header and size through that
 * source (so every byte comes over the app's CDN range reads) and gives Robolectric's player the
 * duration; position, seek, pause and completion then run on the main looper's clock. A source
 * whose header can't be read fails setDataSource with its IOException.
 */
package org.telvenia.stubs;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class StubMediaDecoder extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) throws IOException {
        // Robolectric keys every MediaDataSource alike, so each source is read here and a bad one
        // throws at once rather than being registered for all later sources.
        addMediaInfo(DataSource.toDataSource(source), new MediaInfo(durationMs(source), 0));
        super.setDataSource(source);
    }

    /** Duration of a PCM WAV stream: data bytes over the byte rate in its header. */
    static int durationMs(MediaDataSource source) throws IOException {
        byte[] header = new byte[44];
        if (source.readAt(0, header, 0, 44) != 44) throw new IOException("short media header");
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("not a WAV stream");
        int byteRate = b.getInt(28);
        return (int) ((source.getSize() - 44) * 1000L / byteRate);
    }
}
