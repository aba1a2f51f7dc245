/*
 * Opens network servers for paths described by a TagReader and runs directory listing, file
 * lookup, deletion and account-info requests on them. connect is the shared entry point. It swaps
 * in a looked-up host address and keeps the port. For request modes 0 and 2 with the drive feature
 * on, it tries a drive browser. Otherwise it opens a DavServer. When the server-cache flag is on,
 * DavServers opened in modes 0 and 2 are kept in a static map by key; listFiles and getUserInfo
 * drop them from it after an error. Failures are swallowed and come back as null, zero or an error
 * code.
 */
package com.selneria.jetaudio.networkBrowser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selneria.jetaudio.JDav;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DavServer;
import unnamed.DriveBrowser;
import unnamed.FeatureFlags;
import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.NetworkItem;
import unnamed.NetworkServer;
import unnamed.TagReader;

public class JDavUtils {
    /**
     * Server key to opened DavServer, shared by every caller and created on the first add; modes 0
     * and 2 read and fill it.
     */
    private static HashMap<String, DavServer> g_httpServers;

    /**
     * Puts the server under its key, replacing any entry with the same key without closing it;
     * null input is ignored.
     */
    private static void addServerToCache(DavServer httpServer) {
        try {
            if (httpServer == null) {
                return;
            }

            if (g_httpServers == null) {
                g_httpServers = new HashMap<>();
            }

            String key = httpServer.getKey();

            Logger.log("DAV: addServerCache: " + key);

            g_httpServers.put(key, httpServer);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Returns an opened server or null. listFiles passes 0 and getUserInfo passes 2; both may
     * reuse a cached server. deleteFiles and openFile pass 1, which always opens a fresh server
     * that is never cached.
     */
    public static NetworkServer connect(TagReader tags, int requestMode) {
        try {

            String host = tags.getHost();

            // Example: if the original host carries port 8080 and an override address is found,
            // host becomes the override address plus ":8080".
            String overridenHost = JNetworkUtils.findHostAddress(tags.getHost(), tags.getProtocol());
            if (overridenHost != null) {
                //keep any port of the original host
                String port = FileUtils.getPort(host);
                if (!TextUtils.isEmpty(port)) {
                    host = overridenHost + ":" + port;
                } else {
                    host = overridenHost;
                }
            }

            //work on a temporary copy of the access info
            TagReader access = new TagReader(tags);
            access.setForConnection(true);

            NetworkServer ret = null;
            // A failed drive open returns null here with no fallback to DavServer, and drive
            // servers are never put in the cache.
            if (FeatureFlags.isDriveEnabled()
                    && (requestMode == 0 || requestMode == 2)
            ) {
                switch (FileUtils.getUrlType(tags.getProtocol())) {
                    case URLTYPE_GD:
                        ret = new DriveBrowser(host, tags.getProtocol(), access.getUser(), access.getPassword());
                        break;
                    default:
                        break;
                }
                if (ret != null) {
                    return ret.open(requestMode) ? ret : null;
                }
            }

            // On a cache hit this new DavServer is used only to compute the key and is never
            // opened.
            DavServer httpServer = new DavServer(host, tags.getProtocol(), access.getUser(), access.getPassword());

            if (FeatureFlags.isServerCacheEnabled()) {
                //test if an earlier connection result still available
                if (requestMode == 0 || requestMode == 2) {
                    DavServer prevHttpServer = getServerFromCache(httpServer);
                    if (prevHttpServer != null) {
                        Logger.log("DAV: connect (using prev server): connecting: " + host);
                        // The cached server is returned as is, without calling open again.
                        return prevHttpServer;
                    } else {
                        Logger.log("DAV: connect (new server): connecting: " + host);
                    }
                }
            }

            boolean res = httpServer.open(requestMode);

            // Only servers whose open succeeded are cached, so a failed attempt is retried from
            // scratch next time.
            if (FeatureFlags.isServerCacheEnabled() && res)
            {
                if (requestMode == 0 || requestMode == 2) {
                    addServerToCache(httpServer);
                }
            }

            return res ? httpServer : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Connects once using the first item's path, so every item is expected on that same server.
     * Returns how many deletes succeeded and appends each deleted item to deleted; empty input
     * returns 0.
     */
    public static int deleteFiles(ArrayList<MediaItem> input, ArrayList<MediaItem> deleted) {
        int ret = 0;
        try {
            if (input.size() < 1) {
                return 0;
            }

            MediaItem sample = input.get(0);

            NetworkServer webServer = connect(new TagReader(sample.getPath(), false), 1);
            // The finally block closes the server even if a delete throws; mode 1 servers are
            // never cached, so closing does not affect the cache.
            boolean doDisconnect = webServer != null;

            try {
                if (webServer != null) {
                    for (MediaItem songMetadata : input) {
                        //build server-specific path
                        TagReader tags = new TagReader(songMetadata.getPath(), false);
                        if (webServer.delete(tags.getPath())) {
                            ret++;
                            deleted.add(songMetadata);
                        }
                    }
                }
            } finally {
                if (doDisconnect) {
                    webServer.close();
                }
            }

        } catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public static ListResult getUserInfo(Context activity, String accessToken, String scheme, Uri rootPathUri) {
        try {
            ListResult ret = new ListResult();
            // With a null rootPathUri the pseudo URL is just the scheme plus "://" and the root
            // path is empty.
            String host = "";
            String rootPath = "";
            if (rootPathUri != null) {
                host = rootPathUri.getHost();
                rootPath = rootPathUri.getPath();
            }

            // The account service of the provider the scheme names ("gd"), asked with the token.
            TagReader fakeServer = new TagReader(scheme + "://" + host, false);
            // The access token travels as the password, which connect hands to the server it
            // creates.
            fakeServer.setPassword(accessToken);

            NetworkServer webServer = connect(fakeServer, 2);

            if (webServer != null) {
                ret.accountInfo = webServer.fetchAccountInfo(activity, rootPath);
                // Only a DavServer is closed or evicted here; other server types are left as
                // connect returned them.
                if (webServer instanceof DavServer) {
                    DavServer httpWebServer = (DavServer)webServer;
                    if (!FeatureFlags.isServerCacheEnabled()) {
                        //close connection
                        httpWebServer.close();
                    } else {
                        //remove from cache if test fails
                        if (ret.accountInfo == null) {
                            removeServerFromCache(httpWebServer);
                        }
                    }
                }
            }

            // A failed connect still returns a ListResult with accountInfo unset; null is returned
            // only when an exception was thrown.
            return ret;

        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    /**
     * Looks up by the key of the given server, so a freshly built DavServer with the same key
     * finds the earlier opened one.
     */
    private static DavServer getServerFromCache(DavServer httpServer) {
        try {
            if (g_httpServers == null) {
                return null;
            }
            if (httpServer == null) {
                return null;
            }

            String key = httpServer.getKey();

            DavServer cachedHttpServer = g_httpServers.get(key);
            if (cachedHttpServer != null) {
                Logger.log("DAV: getServerCache: " + key + " -> " + cachedHttpServer.name);
            }

            return g_httpServers.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static void destroyServer() {
    }

    /**
     * errorCode ends as -1 when the listing failed with an auth error, and 1 for other listing
     * failures or no connection. On success it keeps the initial value from ListResult, which the
     * cache check below treats as 0.
     */
    public static ListResult listFiles(Context activity, TagReader access, String prevPath) {
        try {
            ListResult ret = new ListResult();
            NetworkServer webServer = connect(access, 0);

            if (webServer != null) {
                JDavFile[] items = webServer.listFiles(activity, access.getPath());
                if (items != null) {
                    NetworkItem[] files = new NetworkItem[items.length];

                    for (int i = 0; i < items.length; i++) {
                        // A new TagReader per entry from the shared access, so host joins from
                        // earlier entries do not pile up.
                        TagReader tags = new TagReader(access);

                        //rebuild the entry path from the connection's access info
                        JDavFile item = items[i];
                        // The entry path is joined onto the host, and the full path is then
                        // rebuilt from these tags to replace the server-relative item.path.
                        tags.setHost(FileUtils.joinPath(tags.getHost(), item.path));
                        item.path = JNetworkUtils.buildPath(tags, true, false);

                        NetworkItem fe = new NetworkItem(item);
                        if (!TextUtils.isEmpty(prevPath)) {
                            // displayPath is set only when a previous display path is given; it
                            // then ends with the entry's file name.
                            fe.displayPath = FileUtils.joinPath(prevPath, item.fileName);
                        }

                        files[i] = fe;
                    }
                    ret.entries = files;
                } else {
                    if (JDav.isAuthError()) {
                        ret.errorCode = -1;
                    } else {
                        ret.errorCode = 1;
                    }
                }

                if (webServer instanceof DavServer) {
                    DavServer httpWebServer = (DavServer)webServer;
                    if (!FeatureFlags.isServerCacheEnabled()) {
                        //close connection instead
                        httpWebServer.close();
                    } else {
                        //remove server from cache if error occured
                        if (ret.errorCode != 0) {
                            removeServerFromCache(httpWebServer);
                        }
                    }
                }
            } else {
                ret.errorCode = 1;
            }

            return ret;
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    /**
     * Closes whatever server is stored under the given server's key, which can be a different
     * object than the argument, then removes the key.
     */
    private static void removeServerFromCache(DavServer httpServer) {
        try {
            if (g_httpServers == null) {
                return;
            }
            if (httpServer == null) {
                return;
            }

            String key = httpServer.getKey();

            DavServer cachedHttpServer = g_httpServers.get(key);
            if (cachedHttpServer != null) {
                Logger.log("DAV: removeServerCache: " + key + " -> " + cachedHttpServer.name);
                //close connection before removing it from cache
                cachedHttpServer.close();
            }

            g_httpServers.remove(key);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Uses mode 1, so the server is never cached. When the file is found, the server is left open
     * and the JDavFile is returned; it is closed only when the file is not found.
     */
    public static JDavFile openFile(String path) {
        try {
            TagReader access = new TagReader(path, false);
            NetworkServer webServer = connect(access, 1);

            JDavFile ret = null;
            if (webServer != null) {
                ret = webServer.findFile(access.getPath());

                //listed file still available ?
                if (ret != null) {
                    return ret;
                } else {
                    webServer.close();
                }
            }

        } catch (Exception e) {
            //ignore
        }
        return null;
    }
}
