// Stand-in for the cloud sign-in services (OAuth2 authorization, token, discovery, user info) and the file APIs of Google Drive v3, Dropbox v2, Microsoft Graph (OneDrive), Box 2.0 and pCloud, for tests: one HTTPS server on 127.0.0.1 with a self-signed certificate made at start.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Every endpoint is served under "/" + the real host + the real path, which is where the app asks once its
 * endpoint setting names this server. Sign-in: "...authorize" / "/o/oauth2/v2/auth" answer a 302 to the
 * redirect URI with a code and the state; any POST to a path with "token" in it exchanges a code (PKCE checked)
 * or a refresh token; Box and pCloud (confidential clients) must send their client secret. Dropbox token
 * answers carry account_id, pCloud's userid and locationid, the others none: their user-info endpoints give
 * it (Google "sub", Microsoft Graph /v1.0/me and Box /2.0/users/me "id"). Drive: folder ids are "root" or the
 * URL-safe Base64 of a path under the served folder; GET /www.googleapis.com/drive/v3/files lists "'id' in
 * parents" in pages, .../files/id gives the file's metadata, .../files/id?alt=media its bytes (one Range
 * "bytes=a-[b]" honoured). The other drives serve the same folder by path (Dropbox, OneDrive, pCloud) or by
 * the same ids ("0" the root; Box): Dropbox POST /2/files/list_folder and get_metadata (JSON body "path",
 * "" the root) and GET or POST content.dropboxapi.com/2/files/download (Dropbox-API-Arg); Graph
 * /v1.0/me/drive/root[:/path:]/children, root:/path and root:/path:/content; Box /2.0/folders/id/items,
 * /2.0/files/id and /2.0/files/id/content; pCloud /listfolder, /stat and /getfilelink ("path" parameter), whose
 * link on c1.pcloud.com is read without a token. Every content answer honours one Range as Drive's does.
 * Requests without a valid access token get 401.
 */
public class CloudStandIn {
    public static final String ACCOUNT_ID = "dbid:AAStandInAccount";
    public static final String GOOGLE_SUB = "104200000000000000042";
    /** The user id the Microsoft Graph and Box user-info endpoints give. */
    public static final String USER_ID = "4c6d8e00stand";

    private final HttpsServer server;
    private final File driveRoot;
    private final SSLContext clientContext;
    /** Lifetime of the access tokens handed out from now on; under a minute counts as expired to AppAuth. */
    public volatile int expiresIn = 3600;
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private int counter;

    private CloudStandIn(File driveRoot, File workDir) throws Exception {
        this.driveRoot = driveRoot;
        File store = new File(workDir, "standin.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server; driveRoot is the folder the Drive API serves, workDir holds the generated key. */
    public static CloudStandIn start(File driveRoot, File workDir) throws Exception {
        return new CloudStandIn(driveRoot, workDir);
    }

    /** "127.0.0.1:port", the value for the app's endpoint setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes this JVM's HTTPS connections (HttpsURLConnection) trust the stand-in's certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public SSLContext clientContext() {
        return clientContext;
    }

    public void stop() {
        server.stop(0);
    }

    /** The Drive id of a file or folder under the served folder. */
    public String driveId(File file) {
        String rel = driveRoot.toPath().relativize(file.toPath()).toString();
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    private File driveFile(String id) {
        if (id.equals("root")) return driveRoot;
        File f = new File(driveRoot, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        return f.toPath().normalize().startsWith(driveRoot.toPath()) ? f : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/.well-known/openid-configuration")) {
                String base = "https://" + address();
                send(ex, 200, "{\"issuer\":\"https://accounts.google.com\","
                        + "\"authorization_endpoint\":\"" + base + "/accounts.google.com/o/oauth2/v2/auth\","
                        + "\"token_endpoint\":\"" + base + "/oauth2.googleapis.com/token\","
                        + "\"userinfo_endpoint\":\"https://openidconnect.googleapis.com/v1/userinfo\","
                        + "\"jwks_uri\":\"" + base + "/www.googleapis.com/oauth2/v3/certs\","
                        + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                        + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
            } else if (path.endsWith("/authorize") || path.endsWith("/o/oauth2/v2/auth")) {
                authorize(ex, query);
            } else if (ex.getRequestMethod().equals("POST") && path.contains("token")) {
                token(ex, path, parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/c1.pcloud.com/")) {
                media(ex, driveFile(path.split("/")[2]));
            } else if (!authorized(ex)) {
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            } else if (path.endsWith("/v1/userinfo")) {
                send(ex, 200, "{\"sub\":\"" + GOOGLE_SUB + "\",\"name\":\"Stand In\",\"email\":\"stand.in@example.com\"}");
            } else if (path.endsWith("/v1.0/me") || path.endsWith("/2.0/users/me")) {
                send(ex, 200, "{\"id\":\"" + USER_ID + "\",\"displayName\":\"Stand In\",\"name\":\"Stand In\","
                        + "\"userPrincipalName\":\"stand.in@example.com\",\"login\":\"stand.in@example.com\"}");
            } else if (path.startsWith("/www.googleapis.com/drive/v3/files/") && "media".equals(query.get("alt"))) {
                media(ex, driveFile(path.substring("/www.googleapis.com/drive/v3/files/".length())));
            } else if (path.startsWith("/www.googleapis.com/drive/v3/files/")) {
                File f = driveFile(path.substring("/www.googleapis.com/drive/v3/files/".length()));
                if (f == null || !f.exists()) send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                else send(ex, 200, entry(f));
            } else if (path.equals("/www.googleapis.com/drive/v3/files")) {
                list(ex, query);
            } else if (!drives(ex, path, query)) {
                send(ex, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"server_error\"}");
        } finally {
            ex.close();
        }
    }

    /** The Dropbox, OneDrive, Box and pCloud calls; false for a path that is none of them. */
    private boolean drives(HttpExchange ex, String path, Map<String, String> query) throws Exception {
        Matcher m;
        if (path.startsWith("/api.dropboxapi.com/2/files/") || path.equals("/content.dropboxapi.com/2/files/download")) {
            String arg = path.startsWith("/content.") ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            File f = pathFile(new org.json.JSONObject(arg).getString("path"));
            // list_folder sends every child in one answer with has_more false and a fixed cursor,
            // whereas Dropbox pages a large folder and hands back a cursor for
            // list_folder/continue.
            if (f == null || !f.exists()) send(ex, 409, "{\"error_summary\":\"path/not_found/\"}");
            else if (path.startsWith("/content.")) media(ex, f);
            else if (path.endsWith("/get_metadata")) send(ex, 200, dropbox(f));
            else if (path.endsWith("/list_folder") && f.isDirectory()) send(ex, 200, "{\"entries\":[" + children(f, this::dropbox)
                    + "],\"cursor\":\"end\",\"has_more\":false}");
            else send(ex, 409, "{\"error_summary\":\"path/not_folder/\"}");
        } else if ((m = Pattern.compile("/graph\\.microsoft\\.com/v1\\.0/me/drive/root(?::(.*?))?(?::?/(children|content))?").matcher(path)).matches()) {
            File f = pathFile(m.group(1) == null ? "" : m.group(1));
            // children sends every child in one value array with no @odata.nextLink, whereas
            // Microsoft Graph pages large folders through that link.
            if (f == null || !f.exists()) send(ex, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            else if ("content".equals(m.group(2))) media(ex, f);
            else if ("children".equals(m.group(2))) send(ex, 200, "{\"value\":[" + children(f, this::graph) + "]}");
            else send(ex, 200, graph(f));
        } else if ((m = Pattern.compile("/api\\.box\\.com/2\\.0/(folders|files)/([^/]+)(/items|/content)?").matcher(path)).matches()) {
            File f = driveFile(m.group(2).equals("0") ? "root" : m.group(2));
            // items sends every child at offset 0 and ignores any limit or offset parameter,
            // whereas Box returns a folder's items in pages that a client walks with those
            // parameters.
            if (f == null || !f.exists() || f.isDirectory() != m.group(1).equals("folders")) send(ex, 404, "{\"type\":\"error\",\"status\":404}");
            else if ("/content".equals(m.group(3))) media(ex, f);
            else if ("/items".equals(m.group(3))) send(ex, 200, "{\"total_count\":" + f.list().length + ",\"entries\":["
                    + children(f, this::box) + "],\"offset\":0}");
            else send(ex, 200, box(f));
        } else if ((m = Pattern.compile("/e?api\\.pcloud\\.com/(listfolder|stat|getfilelink)").matcher(path)).matches()) {
            File f = pathFile(query.getOrDefault("path", ""));
            if (f == null || !f.exists() || (m.group(1).equals("listfolder") != f.isDirectory())) send(ex, 200, "{\"result\":2005,\"error\":\"Directory does not exist.\"}");
            else if (m.group(1).equals("getfilelink")) send(ex, 200, "{\"result\":0,\"path\":\"/" + driveId(f) + "/"
                    + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20") + "\",\"hosts\":[\"c1.pcloud.com\"]}");
            else send(ex, 200, "{\"result\":0,\"metadata\":" + (f.isDirectory() ? pcloud(f).replaceFirst("}$", ",\"contents\":["
                    + children(f, this::pcloud) + "]}") : pcloud(f)) + "}");
        } else {
            return false;
        }
        return true;
    }

    /** The file at a path under the served folder ("" or "/" the folder itself), or null outside it. */
    private File pathFile(String path) {
        File f = new File(driveRoot, path).toPath().normalize().toFile();
        return f.toPath().startsWith(driveRoot.toPath()) ? f : null;
    }

    private String children(File folder, java.util.function.Function<File, String> entry) {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        List<String> entries = new ArrayList<>();
        for (File f : files) entries.add(entry.apply(f));
        return String.join(",", entries);
    }

    private String rel(File f) {
        String rel = driveRoot.toPath().relativize(f.toPath()).toString();
        return json("/" + rel);
    }

    private static String iso(File f) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(f.lastModified());
    }

    private String dropbox(File f) {
        return "{\".tag\":\"" + (f.isDirectory() ? "folder" : "file") + "\",\"name\":\"" + json(f.getName()) + "\",\"id\":\"id:"
                + driveId(f) + "\",\"path_display\":\"" + rel(f) + "\",\"path_lower\":\"" + rel(f).toLowerCase(Locale.ROOT) + "\""
                + (f.isDirectory() ? "" : ",\"size\":" + f.length() + ",\"server_modified\":\"" + iso(f) + "\"") + "}";
    }

    private String graph(File f) {
        return "{\"id\":\"" + driveId(f) + "\",\"name\":\"" + json(f.getName()) + "\",\"size\":" + (f.isDirectory() ? 0 : f.length())
                + ",\"lastModifiedDateTime\":\"" + iso(f) + "\"," + (f.isDirectory() ? "\"folder\":{\"childCount\":" + f.list().length + "}"
                : "\"file\":{\"mimeType\":\"application/octet-stream\"}") + "}";
    }

    private String box(File f) {
        return "{\"type\":\"" + (f.isDirectory() ? "folder" : "file") + "\",\"id\":\"" + (f.equals(driveRoot) ? "0" : driveId(f))
                + "\",\"name\":\"" + json(f.getName()) + "\",\"size\":" + (f.isDirectory() ? 0 : f.length()) + ",\"modified_at\":\""
                + iso(f).replace("Z", "+00:00") + "\"}";
    }

    private String pcloud(File f) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"name\":\"" + json(f.getName()) + "\",\"path\":\"" + rel(f) + "\",\"isfolder\":" + f.isDirectory()
                + ",\"" + (f.isDirectory() ? "folderid" : "fileid") + "\":" + Math.abs((long) f.getPath().hashCode())
                + (f.isDirectory() ? "" : ",\"size\":" + f.length()) + ",\"modified\":\"" + df.format(f.lastModified()) + "\"}";
    }

    private synchronized void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (redirect == null || q.get("client_id") == null || !"code".equals(q.get("response_type"))) {
            send(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        // The code is issued at once, with no sign-in or consent page and no check of client_id or
        // redirect_uri against a registration, whereas a real provider shows its sign-in page
        // first and refuses an unregistered redirect URI.
        String code = "code-" + (++counter);
        codes.put(code, q.get("code_challenge") == null ? "" : q.get("code_challenge"));
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), "UTF-8"));
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private synchronized void token(HttpExchange ex, String path, Map<String, String> form) throws Exception {
        String grant = form.get("grant_type");
        boolean confidential = path.startsWith("/api.box.com/") || path.startsWith("/api.pcloud.com/");
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        // Only the presence of a secret is checked, never its value, whereas Box and pCloud reject
        // a client that sends a wrong secret.
        if (confidential && form.get("client_secret") == null && (basic == null || !basic.startsWith("Basic "))) {
            send(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        if ("authorization_code".equals(grant)) {
            // The code is removed on first use, as a provider allows only one exchange, but here
            // it never expires and the form's redirect_uri and client_id are not compared with the
            // authorize request; a code made without code_challenge stored "" and so needs no
            // verifier.
            String challenge = codes.remove(form.get("code"));
            String verifier = form.get("code_verifier");
            if (challenge == null || (!challenge.isEmpty() && (verifier == null || !challenge.equals(s256(verifier))))) {
                send(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
        } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(form.get("refresh_token"))) {
            send(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = "at-" + (++counter);
        // A refresh answers with the same refresh token and leaves it valid for every provider,
        // while Box answers each refresh with a new refresh token and retires the old one.
        String refresh = "authorization_code".equals(grant) ? "rt-" + counter : form.get("refresh_token");
        // Access tokens stay in this set until revokeAccessTokens clears it, so expiresIn is only
        // reported: authorized() keeps accepting a token after that many seconds, where a provider
        // would reject it.
        accessTokens.add(access);
        refreshTokens.add(refresh);
        String account = "";
        if (path.startsWith("/api.dropboxapi.com/")) account = ",\"account_id\":\"" + ACCOUNT_ID + "\"";
        else if (path.startsWith("/api.pcloud.com/")) account = ",\"userid\":\"4242\",\"locationid\":\"1\"";
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn
                + ",\"refresh_token\":\"" + refresh + "\"" + account + "}");
    }

    /** Forgets every access token handed out, as a provider does when they lapse or are revoked. */
    public synchronized void revokeAccessTokens() {
        accessTokens.clear();
    }

    private synchronized boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && accessTokens.contains(auth.substring(7));
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        // Only the first "'id' in parents" term of q is used; other clauses such as trashed =
        // false or a mimeType filter, and orderBy or fields, are ignored, while Drive applies the
        // whole query.
        Matcher m = Pattern.compile("'([^']+)' in parents").matcher(q.getOrDefault("q", ""));
        File folder = m.find() ? driveFile(m.group(1)) : null;
        if (folder == null || !folder.isDirectory()) {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children);
        int start = q.get("pageToken") == null ? 0 : Integer.parseInt(q.get("pageToken"));
        int size = q.get("pageSize") == null ? 100 : Integer.parseInt(q.get("pageSize"));
        int end = Math.min(children.length, start + size);
        List<String> files = new ArrayList<>();
        for (int i = start; i < end; i++) {
            files.add(entry(children[i]));
        }
        send(ex, 200, "{" + (end < children.length ? "\"nextPageToken\":\"" + end + "\"," : "")
                + "\"files\":[" + String.join(",", files) + "]}");
    }

    /** A file resource as the Drive API gives it. */
    private String entry(File f) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String mime = f.isDirectory() ? "application/vnd.google-apps.folder"
                : String.valueOf(URLConnection.guessContentTypeFromName(f.getName())).replace("null", "application/octet-stream");
        return "{\"kind\":\"drive#file\",\"id\":\"" + driveId(f) + "\",\"name\":\"" + json(f.getName())
                + "\",\"mimeType\":\"" + mime + "\",\"modifiedTime\":\"" + df.format(f.lastModified()) + "\""
                + (f.isDirectory() ? "" : ",\"size\":\"" + f.length() + "\"") + "}";
    }

    private void media(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            return;
        }
        long from = 0, to = f.length() - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.length());
        }
        byte[] data = new byte[(int) Math.max(0, to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(data);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(m != null && m.matches() ? 206 : 200, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String s256(String verifier) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
