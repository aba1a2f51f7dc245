// Stand-in for the online artwork services (a music catalogue search and two image searches) on 127.0.0.1: answers their search requests about the sample library and serves pictures it draws into a folder.
package host;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * install(folder) starts the server, draws one picture per sample artist and album into folder and
 * points the app at it through the system properties albumart.search.url,
 * albumart.imagesearch.url and albumart.imagesearch2.url (set them before ImageLoader or
 * JAlbumartDownloader is loaded). Paths served:
 * /search?q=... (catalogue: data[].artist.picture_*, data[].album.cover_*), /v2/search/image?query=
 * (documents[].image_url, width, height), /v1/search/image?query= (items[].link, sizewidth,
 * sizeheight), /images/NAME.png. A query that names no sample artist or album finds nothing.
 */
public class ArtworkServices extends NanoHTTPD {
    static final int SIZE = 300;

    final File folder;
    /** Requests served, for tests: path?query. */
    public final List<String> requests = new ArrayList<String>();

    ArtworkServices(File folder) {
        super("127.0.0.1", 0);
        this.folder = folder;
    }

    public static ArtworkServices install(File folder) throws Exception {
        folder.mkdirs();
        for (String[] t : SampleMedia.TRACKS) {
            draw(folder, "artist_" + key(t[0]), t[0], new Color(60 + 31 * t[0].length() % 160, 90, 140));
            draw(folder, "album_" + key(t[1]), t[1], new Color(140, 60 + 29 * t[1].length() % 160, 80));
        }
        ArtworkServices server = new ArtworkServices(folder);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = "http://127.0.0.1:" + server.getListeningPort();
        System.setProperty("albumart.search.url", base + "/search");
        System.setProperty("albumart.imagesearch.url", base + "/v2/search/image");
        System.setProperty("albumart.imagesearch2.url", base + "/v1/search/image");
        return server;
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    static void draw(File folder, String name, String label, Color color) throws Exception {
        File f = new File(folder, name + ".png");
        if (f.exists()) {
            return;
        }
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(label, 16, SIZE / 2);
        g.dispose();
        ImageIO.write(img, "png", f);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // No request header is read, so a request needs no API key here, whereas the image search
        // services being imitated refuse requests that carry none.
        String uri = session.getUri();
        Map<String, String> parms = session.getParms();
        synchronized (requests) {
            requests.add(uri + (session.getQueryParameterString() != null ? "?" + session.getQueryParameterString() : ""));
        }
        try {
            String base = "http://127.0.0.1:" + getListeningPort() + "/images/";
            if (uri.startsWith("/images/")) {
                File f = new File(folder, uri.substring("/images/".length()));
                if (!f.isFile() || !f.getParentFile().equals(folder)) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
                }
                return newFixedLengthResponse(Response.Status.OK, "image/png", new FileInputStream(f), f.length());
            }
            if (uri.equals("/search")) {
                String q = String.valueOf(parms.get("q")).toLowerCase(Locale.ROOT);
                int limit = parms.containsKey("limit") ? Integer.parseInt(parms.get("limit")) : 25;
                JSONArray data = new JSONArray();
                for (String[] t : SampleMedia.TRACKS) {
                    if (data.length() >= limit || !matches(q, t)) {
                        continue;
                    }
                    String artistPic = base + "artist_" + key(t[0]) + ".png";
                    String cover = base + "album_" + key(t[1]) + ".png";
                    data.put(new JSONObject()
                            .put("title", t[5])
                            .put("artist", new JSONObject().put("name", t[0]).put("picture_medium", artistPic)
                                    .put("picture_big", artistPic).put("picture_xl", artistPic))
                            .put("album", new JSONObject().put("title", t[1]).put("cover_medium", cover)
                                    .put("cover_big", cover).put("cover_xl", cover)));
                }
                return json(new JSONObject().put("data", data).put("total", data.length()));
            }
            if (uri.equals("/v2/search/image") || uri.equals("/v1/search/image")) {
                boolean first = uri.startsWith("/v2");
                String q = String.valueOf(parms.get("query")).toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (File f : pictures()) {
                    String name = f.getName();
                    String label = name.substring(name.indexOf('_') + 1, name.length() - 4).replace('_', ' ');
                    if (!q.contains(label) && !label.contains(q.trim())) {
                        continue;
                    }
                    String url = base + name;
                    // Width and height are fixed at SIZE because every drawn picture is 300 by
                    // 300, while an image search reports each image's own dimensions, so sizes
                    // read from these answers never vary.
                    found.put(first
                            ? new JSONObject().put("image_url", url).put("collection", "sample").put("width", SIZE).put("height", SIZE)
                            : new JSONObject().put("link", url).put("title", label).put("sizewidth", String.valueOf(SIZE))
                                    .put("sizeheight", String.valueOf(SIZE)));
                }
                return json(new JSONObject().put(first ? "documents" : "items", found));
            }
        } catch (Exception ex) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", ex.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    /**
     * The query names the track's artist or its album (quotes and an artist: prefix ignored); an
     * album: part must name the album itself.
     */
    static boolean matches(String q, String[] track) {
        String artist = track[0].toLowerCase(Locale.ROOT);
        String album = track[1].toLowerCase(Locale.ROOT);
        int a = q.indexOf("album:");
        if (a >= 0) {
            if (!album.equals(q.substring(a + 6).replace("\"", "").trim())) {
                return false;
            }
            q = q.substring(0, a);
        }
        String plain = q.replace("\"", " ").replace("artist:", " ").replace("album:", " ").trim();
        return !plain.isEmpty() && (plain.contains(artist) || plain.contains(album)
                || artist.contains(plain) || album.contains(plain));
    }

    File[] pictures() {
        File[] files = folder.listFiles();
        return files != null ? files : new File[0];
    }

    Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
    }
}
