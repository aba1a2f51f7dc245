// Test servers: Debian's smbd and nginx (WebDAV) on loopback ports, with their own config in a temp folder.
package com.selneria.jetaudio.networkBrowser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Usage: construct it with a scratch folder, start servers, then call stop once; stop ends every
 * process it started and deletes the folder.
 */
final class LoopbackServers {
    /** Samba needs a Unix account for its user: the one running the tests. */
    static final String USER = System.getProperty("user.name");
    /**
     * The same password is set for the Samba user and written to the WebDAV htpasswd file.
     */
    static final String PASSWORD = "s3cret";

    /**
     * Every process start launches, kept so stop can end them.
     */
    private final ArrayList<Process> processes = new ArrayList<>();
    final File dir;

    LoopbackServers(File dir) {
        this.dir = dir;
    }

    /**
     * Binds port 0 so the system picks a free port, reads it, then closes the socket so the server
     * can bind it.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** smbd on a free port sharing share as "music"; maxProtocol null = any. Returns the port. */
    int startSamba(String name, File share, String maxProtocol) throws Exception {
        int port = freePort();
        File root = new File(dir, name);
        // NT1 as minimum with NTLM auth also lets SMB1 clients connect; the maximum line is added
        // only when maxProtocol is given; the last options keep smbd on loopback.
        String conf = "[global]\n  server min protocol = NT1\n  ntlm auth = yes\n  smb ports = " + port + "\n"
                + (maxProtocol == null ? "" : "  server max protocol = " + maxProtocol + "\n")
                + "  disable netbios = yes\n  load printers = no\n  server role = standalone server\n"
                + "  bind interfaces only = yes\n  interfaces = lo\n  passdb backend = tdbsam\n";
        for (String d : new String[]{"lock", "state", "cache", "pid", "private", "ncalrpc"}) {
            new File(root, d).mkdirs();
            // Each folder maps to a key: "private" and "ncalrpc" use "private dir" and "ncalrpc
            // dir", the rest "<name> directory", e.g. "lock directory = <root>/lock".
            conf += "  " + (d.equals("private") ? "private dir" : d.equals("ncalrpc") ? "ncalrpc dir" : d + " directory")
                    + " = " + new File(root, d) + "\n";
        }
        conf += "  log file = " + new File(root, "log") + "\n[music]\n  path = " + share
                + "\n  read only = no\n  valid users = " + USER + "\n";
        File file = write(new File(root, "smb.conf"), conf);
        // smbpasswd adds USER to this config's tdbsam database, reading the password twice from
        // standard input because of -s.
        Process p = new ProcessBuilder("smbpasswd", "-s", "-a", "-c", file.getPath(), USER).redirectErrorStream(true).start();
        // Closing standard input ends the password input so smbpasswd can finish.
        try (OutputStream in = p.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes("UTF-8"));
        }
        // Waits at most 20 seconds; the exit code is not checked.
        p.waitFor(20, TimeUnit.SECONDS);
        // In its own session: smbd signals its whole process group when it stops.
        start(port, new File(root, "smbd.out"), "setsid", "smbd", "--foreground", "--no-process-group", "-s", file.getPath());
        return port;
    }

    /** nginx serving root's files under /dav/ with WebDAV and basic auth. Returns the port. */
    int startDav(File root) throws Exception {
        int port = freePort();
        File d = new File(dir, "nginx");
        new File(d, "tmp").mkdirs();
        // {PLAIN} keeps the password in clear text in the htpasswd file.
        write(new File(d, "htpasswd"), USER + ":{PLAIN}" + PASSWORD + "\n");
        String t = new File(d, "tmp").getPath();
        // daemon off keeps nginx in the foreground as the tracked process; every temp path goes
        // inside d, so nginx needs no system paths.
        String conf = "load_module /usr/lib/nginx/modules/ngx_http_dav_ext_module.so;\ndaemon off;\nuser " + USER + ";\n"
                + "pid " + new File(d, "nginx.pid") + ";\nerror_log " + new File(d, "error.log") + ";\nevents {}\n"
                + "http {\n  client_body_temp_path " + t + "; proxy_temp_path " + t + "; fastcgi_temp_path " + t
                + "; uwsgi_temp_path " + t + "; scgi_temp_path " + t + ";\n  access_log off;\n"
                + "  server {\n    listen 127.0.0.1:" + port + ";\n    root " + root + ";\n"
                + "    location /dav/ {\n      dav_methods PUT DELETE MKCOL COPY MOVE; dav_ext_methods PROPFIND OPTIONS;\n"
                + "      auth_basic \"dav\"; auth_basic_user_file " + new File(d, "htpasswd") + ";\n    }\n  }\n}\n";
        File file = write(new File(d, "nginx.conf"), conf);
        start(port, new File(d, "nginx.out"), "nginx", "-c", file.getPath(), "-p", d.getPath(), "-e", new File(d, "error.log").getPath());
        return port;
    }

    /**
     * All processes get the stop signal first and are then awaited, so they stop in parallel; any
     * still running after 5 s, or on interrupt, is killed.
     */
    void stop() {
        for (Process p : processes) {
            p.destroy();
        }
        for (Process p : processes) {
            try {
                if (!p.waitFor(5, TimeUnit.SECONDS))
                    p.destroyForcibly();
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        }
        processes.clear();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // left for the system to clean
        }
    }

    private void start(int port, File out, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // Recorded before the port check, so stop still ends a process whose start below throws.
        processes.add(p);
        // Up to 100 connect attempts 100 ms apart, about 10 s; a process that has exited ends the
        // wait early.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!p.isAlive())
                    break;
                Thread.sleep(100);
            }
        }
        // The error carries the command and everything it printed, read from out.
        throw new IllegalStateException(String.join(" ", cmd) + " did not start: " + new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    private static File write(File f, String text) throws IOException {
        // Creates missing parent folders, then overwrites the file with text.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }
}
