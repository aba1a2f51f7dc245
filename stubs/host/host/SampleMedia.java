// Sample music library for the host: small tagged WAV files (tone, ID3 tags by jaudiotagger) written into a folder.
package host;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import javax.imageio.ImageIO;

/**
 * Four artists, five albums, three genres, track numbers and years; the first track has a cover picture and
 * lyrics; the last file has no tags at all. Files go to artist/album/NN title.wav, the untagged one to the top.
 */
public class SampleMedia {
    /** artist, album, year, genre, track, title, seconds */
    static final String[][] TRACKS = {
        {"Anna Vale", "Northern Lights", "2019", "Pop", "1", "First Snow", "185"},
        {"Anna Vale", "Northern Lights", "2019", "Pop", "2", "Glass Harbour", "212"},
        {"Anna Vale", "Northern Lights", "2019", "Pop", "3", "Aurora", "47"},
        {"Anna Vale", "Paper Boats", "2021", "Pop", "1", "Paper Boats", "198"},
        {"Anna Vale", "Paper Boats", "2021", "Pop", "2", "Low Tide", "164"},
        {"The Copper Lines", "Brass & Wire", "2015", "Rock", "1", "Engine Room", "231"},
        {"The Copper Lines", "Brass & Wire", "2015", "Rock", "2", "Rust", "176"},
        {"The Copper Lines", "Brass & Wire", "2015", "Rock", "3", "Wire Walker", "25"},
        {"Miro Sato", "Night Market", "2020", "Electronic", "1", "Neon Steps", "240"},
        {"Miro Sato", "Night Market", "2020", "Electronic", "2", "Late Train", "203"},
        {"Quiet Harbor", "Driftwood", "2018", "Rock", "1", "Driftwood", "158"},
    };
    static final String LYRICS = "Snow on the harbour wall\nLights across the bay\nFirst snow, first snow\n";
    static final int RATE = 2000;

    /** Writes the samples into folder; returns folder. */
    public static File make(File folder) throws Exception {
        MediaStoreStandIn.TAG_LOG.setLevel(Level.OFF);
        for (int i = 0; i < TRACKS.length; i++) {
            String[] t = TRACKS[i];
            File f = new File(folder, t[0] + "/" + t[1] + "/" + String.format("%02d %s.wav", Integer.parseInt(t[4]), t[5]));
            writeWav(f, Integer.parseInt(t[6]), 220 + 40 * i);
            AudioFile af = AudioFileIO.read(f);
            Tag tag = af.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.ARTIST, t[0]);
            tag.setField(FieldKey.ALBUM_ARTIST, t[0]);
            tag.setField(FieldKey.ALBUM, t[1]);
            tag.setField(FieldKey.YEAR, t[2]);
            tag.setField(FieldKey.GENRE, t[3]);
            tag.setField(FieldKey.TRACK, t[4]);
            tag.setField(FieldKey.TITLE, t[5]);
            if (i == 0) {
                tag.setField(FieldKey.COMPOSER, "Lena Ortiz");
                tag.setField(FieldKey.LYRICS, LYRICS);
                Artwork art = ArtworkFactory.getNew();
                art.setBinaryData(cover());
                art.setMimeType("image/png");
                art.setPictureType(3);
                tag.setField(art);
            }
            af.commit();
        }
        writeWav(new File(folder, "voice memo 01.wav"), 33, 300);
        return folder;
    }

    /** PCM WAV, 8-bit mono at RATE Hz, a sine tone of hz for seconds. */
    static void writeWav(File f, int seconds, int hz) throws IOException {
        f.getParentFile().mkdirs();
        int n = seconds * RATE;
        byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) {
            pcm[i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * hz * i / RATE));
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            out.write(pcm);
        }
    }

    /** A 200x200 PNG: a dark blue square with a pale disc. */
    static byte[] cover() throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, 200, 200);
        g.setColor(new Color(230, 230, 250));
        g.fillOval(50, 50, 100, 100);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
