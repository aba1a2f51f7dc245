/*
 * Holds one SMB1 session, identified by the native handle from JSmb1.connect, and opens shares
 * through it. connect must succeed before listShares or openShare, which pass the handle on and
 * link each returned share back to this connection through its server field. A handle of 0 means
 * no session.
 */
package unnamed;

import com.selneria.jetaudio.JSmb1;
import com.selneria.jetaudio.networkBrowser.JSmb1Share;

public class SmbConnection {
    public String ip;
    public String host;
    public String port;
    public String username = "";
    public String password = "";
    public long sessionHandle = 0;

    public SmbConnection(String ipVal, String hostVal, String portVal) {
        ip = ipVal;
        host = hostVal;
        port = portVal;
    }

    public boolean connect(String userVal, String passVal) {
        boolean result;
        try {
            // Any earlier session is closed first. The credentials are stored before the attempt,
            // so they stay even when it fails; a zero handle or an exception returns false.
            disconnect();
            username = userVal;
            password = passVal;

            sessionHandle = JSmb1.connect(ip, host, port, userVal, passVal);
            result = sessionHandle != 0;
        }
        catch (Exception ex) {
            result = false;
        }

        return result;
    }

    public void disconnect() {
        try {
            if (sessionHandle != 0) {
                JSmb1.disconnect(sessionHandle);
            }

            // The handle is cleared only when JSmb1.disconnect returns; if it throws, the old
            // handle is kept.
            sessionHandle = 0;
        }
        catch (Exception ex) {

        }
    }

    public JSmb1Share[] listShares() {
        try
        {
            JSmb1Share[] shares = JSmb1.listShares(sessionHandle);

            for (int j = 0; j < shares.length; j++) {
                shares[j].server = this;
            }

            return shares;
        }
        catch (Exception ex) {
            // Any exception gives null rather than an empty array.
            return null;
        }
    }

    public JSmb1Share openShare(String name) {
        JSmb1Share result; 
        
        try {
            result = JSmb1.openShare(sessionHandle, name);

            if (result != null) {
                result.server = this;
            }
        }
        catch (Exception ex) {
            result = null;
        }
        
        return result;
    }
}
