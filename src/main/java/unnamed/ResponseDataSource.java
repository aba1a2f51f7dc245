/*
 * Data source contract: open with a SourceSpec, which returns a long, then read the URI and
 * response headers and close when done. Transfer monitors can be registered with addListener.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public interface ResponseDataSource extends DataSourceBase {
    void addListener(TransferMonitor transferListener);

    void close() throws IOException;

    Map getResponseHeaders();

    Uri getUri();

    long open(SourceSpec dataSpec) throws UnsupportedEncodingException, NetworkException, SourceOpenException;
}
