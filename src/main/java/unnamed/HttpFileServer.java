/*
 * Serves a browsable HTML page for every non-hidden folder below rootPath and hands all other
 * requests to the inherited WebDAV handler. The page is built entirely on the server, and its
 * embedded script drives uploads and deletes by calling back into that same handler with MKCOL,
 * PUT and DELETE requests.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selneria.jetaudio.folderBrowser.FileNameComparator;

import java.io.File;
import java.util.Arrays;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * The plain web server of Wi-Fi transfer (mode 0): a browser page per folder below rootPath. The
 * page's script uploads (PUT, folders by MKCOL) and deletes (DELETE) through the WebDAV handler
 * it extends; files are downloaded by GET, with ranges.
 */
public class HttpFileServer extends DavHandler {

    /**
     * The del function asks for confirmation, sends DELETE to the entry's relative URL, then
     * reloads. The up function takes each chosen file, rebuilds its folder path from
     * webkitRelativePath (set when a folder is picked), sends MKCOL for each folder level, shows
     * progress as "k/n name", then PUTs the file body. For example, picking "Music/a b.mp3" sends
     * MKCOL "Music/" and then PUT "Music/a%20b.mp3". All URLs are relative, so they resolve
     * against the page's base href, that is, the listed folder.
     */
    private static final String PAGE_SCRIPT =
        "function del(n){if(confirm('Delete '+decodeURIComponent(n)+'?'))"
        + "fetch(n,{method:'DELETE'}).then(function(){location.reload();});}\n"
        + "async function up(list){var s=document.getElementById('status');"
        + "for(var k=0;k<list.length;k++){var f=list[k];var p=(f.webkitRelativePath||f.name).split('/');var d='';"
        + "for(var i=0;i<p.length-1;i++){d+=encodeURIComponent(p[i])+'/';await fetch(d,{method:'MKCOL'});}"
        + "s.textContent=(k+1)+'/'+list.length+' '+f.name;"
        + "await fetch(d+encodeURIComponent(p[p.length-1]),{method:'PUT',body:f});}"
        + "location.reload();}\n"
        + "document.getElementById('files').onchange=function(){up(this.files);};\n"
        + "document.getElementById('folder').onchange=function(){up(this.files);};\n";

    public HttpFileServer(Context context, String hostname, int port, String rootPath) {
        super(context, hostname, port, rootPath);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        if (method == Method.GET || method == Method.HEAD) {
            // The request URI is passed through TextHelper.toNfc before being joined to rootPath,
            // and both the folder check and the page path use this result.
            String rpath = TextHelper.toNfc(session.getUri());
            File dir = new File(FileUtils.joinPath(rootPath, rpath));
            // Hidden folders and paths leaving the root go on to downloadFile, which refuses them.
            if (dir.isDirectory() && !leavesRoot(rpath) && !dir.isHidden() && !dir.getName().startsWith(".")) {
                // listFolder uses this path as the page's base href and title, so the relative
                // links and the script's requests resolve against it.
                return listFolder(FileUtils.appendSeparator(FileUtils.joinPath("/", rpath), "/"), dir);
            }
        }
        // PUT, DELETE, MKCOL and other non-GET methods, files, and folders refused above are all
        // handled by DavHandler.
        return super.serve(session);
    }

    /** The folder's page: sub-folders first, then files with their sizes, each with a delete button. */
    public Response listFolder(String relpath, File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read or an I/O error occurs; the
        // response is then a 500 error instead of an empty table.
        if (files == null) {
            return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain",
                String.format("Failed listing directory '%s'", relpath));
        }
        Arrays.sort(files, new FileNameComparator());

        StringBuilder sb = new StringBuilder();
        // Uri.encode keeps "/" as a separator, so a path such as "/My Music/" becomes
        // "/My%20Music/" in the base href. htmlEncode then keeps quotes and angle brackets from
        // ending the attribute or the text.
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
            .append("<meta name=\"viewport\" content=\"width=device-width\">")
            .append("<base href=\"").append(TextUtils.htmlEncode(Uri.encode(relpath, "/"))).append("\">")
            .append("<title>").append(TextUtils.htmlEncode(relpath)).append("</title></head><body>\n")
            .append("<h3>").append(TextUtils.htmlEncode(relpath)).append("</h3>\n")
            .append("<p>Upload files <input type=\"file\" id=\"files\" multiple> ")
            .append("Upload a folder <input type=\"file\" id=\"folder\" webkitdirectory> <span id=\"status\"></span></p>\n")
            .append("<table>\n");
        // The root page gets no ".." row, so the links never point above the served root.
        if (!relpath.equals("/")) {
            sb.append("<tr><td><a href=\"../\">..</a></td></tr>\n");
        }
        for (File f : files) {
            String name = f.getName();
            // Hidden entries are left off the page, matching serve, which does not list hidden
            // folders.
            if (f.isHidden() || name.startsWith(".")) {
                continue;
            }
            // A quote left by Uri.encode would end the script string of the delete button.
            String href = TextUtils.htmlEncode(Uri.encode(name).replace("'", "%27") + (f.isDirectory() ? "/" : ""));
            String label = TextUtils.htmlEncode(name + (f.isDirectory() ? "/" : ""));
            // File links carry the download attribute so the browser saves the file instead of
            // opening it. Folder links end in "/" so that navigating into them yields a page whose
            // relative URLs resolve inside that folder.
            sb.append("<tr><td><a href=\"").append(href).append(f.isDirectory() ? "\">" : "\" download>")
                .append(label).append("</a></td><td>")
                .append(f.isDirectory() ? "" : String.valueOf(f.length()))
                .append("</td><td><button onclick=\"del('").append(href).append("')\">Delete</button></td></tr>\n");
        }
        // The script comes after the table and the inputs, so its getElementById calls find the
        // upload inputs already parsed.
        sb.append("</table>\n<script>\n").append(PAGE_SCRIPT).append("</script></body></html>");

        return Response.newFixedLengthResponse(Status.OK, "text/html; charset=utf-8", sb.toString());
    }
}
