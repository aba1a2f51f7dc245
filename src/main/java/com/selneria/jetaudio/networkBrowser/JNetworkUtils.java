/*
 * Helps browse network shares: it builds and parses SMB and DAV-style paths through TagReader,
 * resolves host names to addresses, finds the device's own IPv4 address, lists remote folders, and
 * counts the media files and subfolders in them. Three static maps cache per-host data: resolved
 * addresses with the time they were stored, group names, and server versions. Each map is locked
 * on itself and keyed by the normalized, upper-cased host, and each has matching find, save and
 * reset methods. Folder listing goes through one open method per backend (dav, smb1, smb2), which
 * returns null when it gets an error code or catches an exception. The counting method takes a
 * FileListProvider, so the same tally runs over any backend.
 */
package com.selneria.jetaudio.networkBrowser;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.selneria.jetaudio.JSmb1;
import com.selneria.jetaudio.MediaActions;
import com.selneria.jetaudio.smb.SmbAuthException;
import com.selneria.jetaudio.smb.SmbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;

import unnamed.DocumentFileRef;
import unnamed.FeatureFlags;
import unnamed.FileDeleter;
import unnamed.FileTypeUtil;
import unnamed.FileUtils;
import unnamed.ListResult;
import unnamed.Logger;
import unnamed.NetworkItem;
import unnamed.TagReader;
import unnamed.TextHelper;

public class JNetworkUtils
{
    /**
     * Pairs a lookup result with the uptime in milliseconds when it was stored; a null address
     * records a failed lookup so findHostAddress can skip retrying it for a while.
     */
    public static class CachedHostAddress
    {
    	public String address;
    	public long   timestamp;

    	public CachedHostAddress(String addr)
    	{
    		// Stamps with SystemClock.uptimeMillis, which does not advance in deep sleep, so the
    		// retry window in findHostAddress counts awake time only.
    		this(addr, SystemClock.uptimeMillis());
    	}

    	public CachedHostAddress(String addr, long timestamp_)
    	{
    		address = addr;
    		timestamp = timestamp_;
    	}
    }
    /**
     * Maps a normalized upper-case host name to its last lookup result, failed lookups included;
     * guarded by synchronizing on this map.
     */
    private static HashMap<String, CachedHostAddress> s_HostSearchHistory = new HashMap<String, CachedHostAddress>();
    /**
     * Maps a normalized upper-case host name to the group string stored by saveGroupForHost.
     */
    private static HashMap<String, String>  s_HostGroupInfo = new HashMap<String, String>();
    /**
     * Maps a normalized upper-case host name to the version number stored by
     * saveServerVersionForHost.
     */
    private static HashMap<String, Integer> s_ServerVersionInfo = new HashMap<String, Integer>();

    public static String buildPath(TagReader p, boolean isSmb, boolean formatPath)
    {
    	String session = isSmb ? p.getDomain() : "";
    	if (!TextUtils.isEmpty(session))
    		session += "@";

    	String pathStr = session + p.getHostAndPath();
        if (TextUtils.isEmpty(p.getProtocol()))
        	pathStr = "smb://" + pathStr;	// default: SMB
        else if (!p.getProtocol().endsWith("://"))
            pathStr = p.getProtocol() + "://" + pathStr;
        else
            pathStr = p.getProtocol() + pathStr;

        if (formatPath)
        	pathStr = FileUtils.toDisplayPath(pathStr);

    	return pathStr;
    }

    /**
     * Returns null for an empty host, an unknown host or any exception; the key is normalized and
     * upper-cased exactly as saveGroupForHost does, so lookups ignore case.
     */
    public static String findGroupForHost(String host)
    {
    	synchronized (s_HostGroupInfo)
    	{

        String group = null;
    	try {
            if (TextUtils.isEmpty(host))
            	return null;

            host = FileUtils.normalizeHost(host);

            host = host.toUpperCase();
            if (s_HostGroupInfo != null)
                group = s_HostGroupInfo.get(host);
        } catch (Exception e) {
        }

        return group;
    	}
    }

    /**
     * Parses a full path or URL and resolves its host using the protocol taken from the same
     * string.
     */
    public static String findHostAddress(String host)
    {
    	TagReader p = new TagReader(host, false);
    	return findHostAddress(p.getHost(), p.getProtocol());
    }

    /**
     * Returns null at once for SMB protocols, returns the host itself when it is empty or already
     * an IPv4 literal, and returns null for names with a dot after the first character, so only
     * other names reach the JSmb1 lookup.
     */
    public static String findHostAddress(String host, String proto)
    {
    	if (FileUtils.isSmbProtocol(proto))
    		return null;

    	synchronized (s_HostSearchHistory)
    	{

        String addr = null;
        try {
            if (TextUtils.isEmpty(host))
                return host;

            host = FileUtils.normalizeHost(host);
            if (TextHelper.isValidIpv4Address(host))
                return host;

            if (host.indexOf('.') > 0)
                return null;

            host = host.toUpperCase();
            if (s_HostSearchHistory != null)
            {
                CachedHostAddress cache = s_HostSearchHistory.get(host);
                // A cached address is reused with no expiry; a cached failure is honoured for dav
                // at any age and otherwise only within 10 seconds, e.g. stored at uptime 50000 ms,
                // a call at 58000 returns null without a lookup while one at 61000 looks up again.
                if (cache != null && cache.timestamp > 0  && cache.address != null)
                	return cache.address;
                else if (cache != null && cache.timestamp > 0 && cache.address == null
                			&& (FileUtils.isDavProtocol(proto)
                				|| (SystemClock.uptimeMillis() - cache.timestamp) < 10000))
                {
                	return cache.address;
                }
            }

        	long tick1ms = SystemClock.uptimeMillis();
            // Runs while the lock on s_HostSearchHistory is held, so other callers of the address
            // cache wait until this lookup returns.
            addr = JSmb1.findAddressForHost(host);
            long tick2ms = SystemClock.uptimeMillis();
            Logger.log("SMB: findAddress: FOUND ("+(tick2ms - tick1ms)+" msec): " + host + " -> " + addr);

            // Failures are cached with a null address so the 10-second window above can skip
            // repeat lookups.
            if (addr == null)
            	s_HostSearchHistory.put(host, new CachedHostAddress(null));
            else
            	s_HostSearchHistory.put(host, new CachedHostAddress(addr));
        }
        catch (Exception e) {
        }

        return addr;
    	}
    }

    /**
     * Returns the stored version, or 0 when the host is empty, unknown or an exception occurs;
     * when FeatureFlags.isLegacyShareEnabled is true, the host TP-SHARE gets 1 whatever is stored.
     */
    public static int findServerVersionForHost(String host)
    {
    	synchronized (s_ServerVersionInfo)
    	{

        int version = 0;
    	try {
            if (TextUtils.isEmpty(host))
            	return version;

            host = FileUtils.normalizeHost(host);

            host = host.toUpperCase();
            if (s_ServerVersionInfo != null)
            {
            	Integer value = s_ServerVersionInfo.get(host);
            	if (value != null)
            		version = value.intValue();
            }

            if (FeatureFlags.isLegacyShareEnabled())
			{
				if (host.compareToIgnoreCase("TP-SHARE") == 0)
					version = 1;
			}
        } catch (Exception e) {
        	return 0;
        }

        return version;
    	}
    }

    /**
     * Tries three sources in order and returns the first that yields a value. The first applies
     * only when either arc system feature is present: the arc.net.ipv4.host_address property read
     * through getprop. Next comes the first IPv4 address of a network with Wi-Fi transport, then
     * the first non-loopback, non-wildcard IPv4 address on any interface that is up. Returns null
     * if none of these gives an address.
     */
    public static String getDeviceIpAddress(Context context)
    {
        if (context.getPackageManager().hasSystemFeature("org.chromium.arc")
        		|| context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
        {
            Process p = null;
            BufferedReader in = null;
            try
            {
                String line = null;
                p = new ProcessBuilder("/system/bin/getprop", "arc.net.ipv4.host_address").start();
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // Joins all output lines without separators; an empty result falls through to the
                // Wi-Fi lookup below.
                while ((line = in.readLine()) != null)
                    sb.append(line);
                line = sb.toString();

                if (!TextUtils.isEmpty(line))
                    return line;
            }
            catch (Exception e)
            {
            }
            finally
            {
                // The reader and process are released whether the read succeeded or threw.
                if (in != null)
                {
                    try { in.close(); } catch (Exception e) {}
                }
                if (p != null)
                    p.destroy();
            }
        }

    	// Fetch network interface
    	LinkProperties linkProperties = getLP((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE), NetworkCapabilities.TRANSPORT_WIFI);
    	String ipForSMB = null ;
    	if (linkProperties != null) {
            ipForSMB = JNetworkUtils.getIp(linkProperties);
    	}
    	if (ipForSMB != null)
    		return ipForSMB;

        try
        {
            // The first usable address wins, so with several interfaces up the result depends on
            // the order the system enumerates them.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                if (!intf.isUp()) continue;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (isUsableIpforSMB(inetAddress))
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }

        }
        catch (SocketException e) {}

    	return null;
    }

    /**
     * Opens the document for reading through the content resolver and returns its raw descriptor.
     * detachFd hands ownership of the descriptor to the caller, who must close it; the
     * ParcelFileDescriptor no longer does. Returns -1 when MediaActions.contextWrapper or its base
     * context is null, when the document cannot be resolved, or when opening throws.
     */
    public static int getFd(String documentFilePath)
    {
        int fd = -1;
        try {
            ContextWrapper mcontextWrapper = MediaActions.contextWrapper;
            if (mcontextWrapper != null) {
                Context context = mcontextWrapper.getBaseContext();
                if (context != null) {
                    final DocumentFileRef fileRef = FileDeleter.openDocumentFile(context, new File(documentFilePath), false, false);
                    if (fileRef != null) {
                        final ContentResolver resolver = context.getContentResolver();
                        final Uri uri = fileRef.getUri();
                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
                        if (pfd != null) {
                            fd = pfd.detachFd();
                        }
                    }
                }
            }
        } catch (Exception e)
        {

        }

        return fd;
    }

	/**
	 * Returns TagReader's host-and-path part, the same part buildPath places after the domain and
	 * protocol.
	 */
	public static String getHostFromPath(String path, boolean isShareName)
	{
		TagReader ptag = new TagReader(path, isShareName);
		return ptag.getHostAndPath();
	}

	/**
	 * Picks the first IPv4 link address in list order and skips IPv6 ones; null means the link has
	 * no IPv4 address.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getIp(LinkProperties props)
    {
        for (LinkAddress addr : props.getLinkAddresses())
        {
            InetAddress address = addr.getAddress();
            if (address instanceof Inet4Address)
            {
                return address.getHostAddress();
            }
        }
        return null;
    }

	/**
	 * Returns the link properties of the first network that has the given transport and a known
	 * interface name; any ConnectivityManager exception also yields null.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static LinkProperties getLP(ConnectivityManager cm, int networkTransport)
    {
        try
        {
            for (Network network : cm.getAllNetworks())
            {
                LinkProperties prop = cm.getLinkProperties(network);
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (prop != null && prop.getInterfaceName() != null && (caps != null && caps.hasTransport(networkTransport)))
                {
                    return prop;
                }
            }
        }
        catch (Exception e) {}

        return null;
    }

	/**
	 * Counts over a dav listing; the listing is called with no display folder.
	 */
	public static int[] getSongAndFolderCountForNetworkFolder_dav(Context context, String folder)
	{
		return getSongAndFolderCountForNetworkFolder_smb(context, folder,
				new FileListProvider()
		{
			@Override
			public NetworkItem[] listFiles(Context context_, String path, String folderForDisplay)
			{
				return JNetworkUtils.openSmbFolderAndGetFileList_dav(context_, path, null);
			}
		});
	}

	/**
	 * Tallies one directory level from fl. counts[0] counts entries whose name has a nonzero
	 * FileTypeUtil media type; counts[1] counts subfolders not starting with a dot and not named
	 * lost.dir in any case. Both become -1 when the listing is null, including when listFiles
	 * throws, so callers can tell a failure from an empty folder, which gives {0,0}. E.g. music/,
	 * .hidden/, a.mp3 and notes.txt give {1,1} if only a.mp3 has a media type.
	 */
	public static int[] getSongAndFolderCountForNetworkFolder_smb(Context context, String folder, FileListProvider fl)
    {
        int[] counts = { 0, 0 };
        NetworkItem[] fileList = null;

        try
        {
        	fileList = fl.listFiles(context, folder, null);

            if ((fileList != null) && (fileList.length > 0))
            {
                for (int j = 0; j < fileList.length; j++)
                {
                    NetworkItem file = fileList[j];
                    String name = file.getName();

                    if (file.isDirectory())
                    {
                        if (!name.startsWith(".") && !name.equalsIgnoreCase("lost.dir"))
                            counts[1]++;
                    }
                    else if (FileTypeUtil.getMediaType(name) != 0)
                    {
                        counts[0]++;
                    }
                }
            }
        }
        catch (Exception e) {}

        if (fileList == null)
        {
            counts[0] = -1;
            counts[1] = -1;
        }

        return counts;
    }

	/**
	 * Counts over an SMB1 listing through the shared counter.
	 */
	public static int[] getSongAndFolderCountForNetworkFolder_smb1(Context context, String folder)
	{
		return getSongAndFolderCountForNetworkFolder_smb(context, folder,
				new FileListProvider()
		{
			@Override
			public NetworkItem[] listFiles(Context context_, String path, String folderForDisplay)
			{
				return JNetworkUtils.openSmbFolderAndGetFileList_smb1(context_, path);
			}
		});
	}

	/**
	 * Counts over an SMB2 listing through the shared counter.
	 */
	public static int[] getSongAndFolderCountForNetworkFolder_smb2(Context context, String folder)
	{
		return getSongAndFolderCountForNetworkFolder_smb(context, folder,
				new FileListProvider()
		{
			@Override
			public NetworkItem[] listFiles(Context context_, String path, String folderForDisplay)
			{
				return JNetworkUtils.openSmbFolderAndGetFileList_smb2(context_, path);
			}
		});
	}

    private static InetAddress inetFromInt(int data)
    {
        if (data == 0) return null;
        byte[] bytes = BigInteger.valueOf(data).toByteArray();
        InetAddress addy = null;
        try
        {
            addy = InetAddress.getByAddress(bytes);
        }
        catch (UnknownHostException e) {} // ignore

        return (addy != null && addy.isSiteLocalAddress()) ? addy : null;
    }

    /**
     * A network path counts as remote when it is a UNC path, or when its host does not resolve to
     * an address starting 192.168., 172.16. or 10.; a null result from findHostAddress counts as
     * remote too. Empty and non-network paths count as local.
     */
    public static boolean isRemotePath(String path)
    {
        if (!TextUtils.isEmpty(path) && FileUtils.isNetworkPath(path))
        {
            if (FileUtils.isUncPath(path))
                return true;

        	TagReader ptag = new TagReader(path, false);
        	String host = findHostAddress(ptag.getHost(), ptag.getProtocol());
        	if (TextUtils.isEmpty(host) || !(host.startsWith("192.168.") || host.startsWith("172.16.") || host.startsWith("10.")))
            	return true;
        }
        return false;
    }

    /**
     * Same test for URL objects, except any SMB protocol counts as remote outright, and null URLs
     * or unsupported protocols count as local.
     */
    public static boolean isRemoteUrl(URL url)
    {
        if (url != null && FileUtils.isSupportedProtocol(url.getProtocol()))
        {
            if (FileUtils.isSmbProtocol(url.getProtocol()))
                return true;

        	String host = findHostAddress(url.getHost(), url.getProtocol());
        	if (TextUtils.isEmpty(host) || !(host.startsWith("192.168.") || host.startsWith("172.16.") || host.startsWith("10.")))
                return true;
        }
        return false;
    }

    /**
     * Excludes loopback, wildcard and IPv6 addresses.
     */
    private static boolean isUsableIpforSMB(InetAddress ipAddress)
    {
        return (!ipAddress.isLoopbackAddress() && !ipAddress.isAnyLocalAddress() && ipAddress instanceof Inet4Address);
    }

	/**
	 * A negative error code becomes an auth exception and a positive one an SmbException. Both are
	 * caught below, so callers get null for any failure and the exception text only reaches the
	 * log.
	 */
	public static NetworkItem[] openSmbFolderAndGetFileList_dav(Context context, String folderPath, String folderForDisplay)
	{
		NetworkItem[] fileList = null;
		try
		{
			Logger.log("DAV: openSmbFolderAndGetFileList: parsed: " + folderPath + ", pathForDisplay: " + folderForDisplay);

			TagReader ptag = new TagReader(folderPath, false);

			ListResult result = JDavUtils.listFiles(context, ptag, folderForDisplay);
			fileList = result.entries;
			if (result.errorCode < 0)
			{
				throw new SmbAuthException(-1073741715);
			}
			else if (result.errorCode > 0)
			{
				throw new SmbException(-1073741790, false);
			}
		}
		catch (Exception e1)
		{
			// Drops any partial entries that came back with an error.
			fileList = null;
			try
			{
				Logger.log("DAV: openSmbFolderAndGetFileList: parsed: error: " + e1.toString());
			}
			catch (Exception e2)
			{
				Logger.log("SMB2: openSmbFolderAndGetFileList: error: " + e2.toString());
			}
		}
		return fileList;
	}

	/**
	 * Any nonzero error code from the SMB1 listing is handled like an exception, so the caller
	 * gets null.
	 */
	public static NetworkItem[] openSmbFolderAndGetFileList_smb1(Context context, String pathIn)
	{
		NetworkItem[] fileList = null;
		try
		{
			Logger.log("SMB: openSmbFolderAndGetFileList: parsed: " + pathIn);

		    ListResult result = JSmb1Utils.listSharesOrFiles(pathIn);
			fileList = result.entries;

			if (result.errorCode != 0)
			{
				throw new SmbAuthException(-1073741715);
			}
		}
		catch (Exception e1)
		{
			fileList = null;
			try
			{
				Logger.log("SMB: openSmbFolderAndGetFileList: parsed: error: " + e1.toString());
			}
			catch (Exception e2)
			{
				Logger.log("SMB: openSmbFolderAndGetFileList: error: " + e2.toString());
			}
		}
		return fileList;
	}

	/**
	 * Same as the SMB1 variant but lists through JSmb2Utils.
	 */
	public static NetworkItem[] openSmbFolderAndGetFileList_smb2(Context context, String pathIn)
	{
		NetworkItem[] fileList = null;
		try
		{
			Logger.log("SMB2: openSmbFolderAndGetFileList: parsed: " + pathIn);

			ListResult result = JSmb2Utils.listSharesOrFiles(pathIn);
			fileList = result.entries;

			if (result.errorCode != 0)
			{
				throw new SmbAuthException(-1073741715);
			}
		}
		catch (Exception e1)
		{
			fileList = null;
			try
			{
				Logger.log("SMB2: openSmbFolderAndGetFileList: parsed: error: " + e1.toString());
			}
			catch (Exception e2)
			{
				Logger.log("SMB2: openSmbFolderAndGetFileList: error: " + e2.toString());
			}
		}
		return fileList;
	}

    /**
     * Callers read eight fields by position: 0 resolved address (may be null), 1 host, 2 share, 3
     * file name, 4 path within the share (with backslashes for UNC input), 5 user, 6 password, 7
     * protocol text before "://". Returns null if parsing throws.
     */
    public static String[] parseUrl(String url)
    {
    	try
    	{
    		String[] output = new String[8];
        	TagReader ptag = new TagReader(url, false);
            ptag.normalize(true);
            output[0] = findHostAddress(ptag.getHost(), ptag.getProtocol()); // IP address
            output[1] = ptag.getHost();
            output[2] = ptag.getShare();
            output[3] = ptag.getFileName();
            if (FileUtils.isUncPath(url))
                output[4] = ptag.getSharePath().replaceAll("/", "\\\\"); // Path
            else
            	output[4] = ptag.getSharePath();
            output[5] = ptag.getUser();
            output[6] = ptag.getPassword();
            output[7] = TextHelper.substringBefore(ptag.getProtocol(), "://", false, false);
            return output;
    	}
    	catch (Exception e1)
    	{
    		return null;
    	}
    }

    /**
     * Adds the package to java.protocol.handler.pkgs so java.net.URL can find its protocol
     * handlers there. Existing entries are kept and joined with '|', and the package is not added
     * twice. Returns false only on 1.1 or 1.2 runtimes.
     */
    public static boolean registerSmbURLHandler()
    {
    	// register smb 'protocol handler' for external java.net.URI, etc.
    	// -Djava.protocol.handler.pkgs="com.selneria.jetaudio"
    	String runtimeVersion = System.getProperty("java.version");
    	if (runtimeVersion.startsWith("1.1.") || runtimeVersion.startsWith("1.2."))
    	{
    		return false;
    	}

    	String currentHandlers = System.getProperty("java.protocol.handler.pkgs");
    	if (currentHandlers == null)
        {
    		System.setProperty("java.protocol.handler.pkgs", "com.selneria.jetaudio");
        }
        else
        {
        	if (currentHandlers.indexOf("com.selneria.jetaudio") == -1)
        	{
        		System.setProperty("java.protocol.handler.pkgs", currentHandlers + "|com.selneria.jetaudio");
        	}
        }

        return true;
    }

    /**
     * Empties the group cache under the same lock the lookups use.
     */
    public static void resetGroupForHost()
    {
    	synchronized (s_HostGroupInfo)
    	{

    	try {
        	if (s_HostGroupInfo != null)
    		s_HostGroupInfo.clear();
    	}
    	catch (Exception e) {}

    	}
    }

    /**
     * Empties the address cache, so failed lookups are retried at once rather than after the
     * 10-second window.
     */
    public static void resetHostAddressInfo()
    {
    	synchronized (s_HostSearchHistory)
    	{

    	try {
        	if (s_HostSearchHistory != null)
    		s_HostSearchHistory.clear();
    	}
    	catch (Exception e) {}

    	}
    }

    /**
     * Empties the server version cache; afterwards findServerVersionForHost returns 0 except for
     * the legacy-share override.
     */
    public static void resetServerVersionForHost()
    {
    	synchronized (s_ServerVersionInfo)
    	{

    	try {
        	if (s_ServerVersionInfo != null)
    		s_ServerVersionInfo.clear();
    	}
    	catch (Exception e) {}

    	}
    }

    /**
     * A null group removes the host's entry instead of storing null.
     */
    public static void saveGroupForHost(String host, String group)
    {
    	synchronized (s_HostGroupInfo)
    	{

        try {
            if (TextUtils.isEmpty(host))
                return;

            host = FileUtils.normalizeHost(host);

            host = host.toUpperCase();
            if (group != null)
            	s_HostGroupInfo.put(host, group);
            else
            	s_HostGroupInfo.remove(host);
        } catch (Exception e) {
        }

    	}
    }

    /**
     * An empty or null address removes the entry, so the next findHostAddress resolves again; a
     * non-empty one is stamped with the current uptime and reused with no expiry.
     */
    public static void saveHostAddressInfo(String host, String addr)
    {
    	synchronized (s_HostSearchHistory)
    	{

        try {
            if (TextUtils.isEmpty(host))
                return;

            host = FileUtils.normalizeHost(host);

            host = host.toUpperCase();
            if (!TextUtils.isEmpty(addr))
            	s_HostSearchHistory.put(host, new CachedHostAddress(addr));
            else
            	s_HostSearchHistory.remove(host);
        } catch (Exception e) {
        }

    	}
    }

    /**
     * Always stores the value, 0 included, under the normalized upper-cased host; there is no
     * removal case.
     */
    public static void saveServerVersionForHost(String host, int version)
    {
    	synchronized (s_ServerVersionInfo)
    	{

        try {
            if (TextUtils.isEmpty(host))
                return;

            host = FileUtils.normalizeHost(host);

            host = host.toUpperCase();
            s_ServerVersionInfo.put(host, new Integer(version));
        } catch (Exception e) {
        }

    	}
    }


    /**
     * Lets getSongAndFolderCountForNetworkFolder_smb count any backend; the shown implementations
     * return null on failure, which the counter turns into -1 counts.
     */
    public interface FileListProvider
    {
    	public NetworkItem[] listFiles(Context context, String folderPath, String folderForDisplay);
	}
}
