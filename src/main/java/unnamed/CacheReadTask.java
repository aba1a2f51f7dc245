/*
 * Fetches a cache entry through the provider's service, using getEntryV2 when supportsV2 is true,
 * and completes the settable result with a stream descriptor or an exception. The session handle
 * is released on every failure path. On success it is not released here, because the returned
 * stream is built on the session.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzawb;
import com.google.android.gms.internal.ads.zzawe;

import java.io.IOException;
import java.io.PushbackInputStream;

public final class CacheReadTask implements Runnable {
    public final CacheSession cacheSession;
    public final CacheServiceProvider cacheServiceProvider;
    public final zzawe entryRequest;
    public final SettableResult listener;

    public CacheReadTask(CacheSession cacheSession, CacheServiceProvider cacheServiceProvider, zzawe entryRequest, SettableResult listener) {
        this.cacheSession = cacheSession;
        this.cacheServiceProvider = cacheServiceProvider;
        this.entryRequest = entryRequest;
        this.listener = listener;
    }

    @Override
    public final void run() {
        zzawb entry;
        CacheSession session = this.cacheSession;
        CacheServiceProvider provider = this.cacheServiceProvider;
        zzawe request = this.entryRequest;
        SettableResult result = this.listener;
        try {
            CacheService service = provider.getService();
            if (provider.supportsV2()) {
                entry = service.getEntryV2(request);
            } else {
                entry = service.getEntry(request);
            }
            // When entry.Z() is false the result fails with "No entry contents." and the handle is
            // released before returning.
            if (!entry.Z()) {
                result.setException(new RuntimeException("No entry contents."));
                CacheCleaner.release(session.handle);
                return;
            }
            PushbackInputStream pushbackInputStream = new CacheInputStream(session, entry.X(), 1);
            // Peek one byte to make sure the cached stream is readable.
            int read = pushbackInputStream.read();
            if (read != -1) {
                // Pushing the peeked byte back lets the consumer read the stream from its first
                // byte.
                pushbackInputStream.unread(read);
                result.set(StreamDescriptor.create(pushbackInputStream, entry.Y(), entry.b0(), entry.V(), entry.a0()));
                return;
            }
            // An empty stream, where read returned -1, is thrown here so the catch below logs it,
            // fails the result and releases the handle.
            throw new IOException("Unable to read from cache.");
        } catch (IOException | RemoteException e) {
            Exception exc = e;
            ErrorLogger.log("Unable to obtain a cache service instance.", exc);
            result.setException(exc);
            CacheCleaner.release(session.handle);
        }
    }
}
