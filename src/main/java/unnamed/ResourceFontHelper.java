/*
 * Delivers the outcome of a font load to a Callback. notifySuccess and notifyError do not call
 * onFontLoaded or onFailed directly; they post a Runnable onto a handler, so the callback runs
 * later on that handler's looper and after the notifying call has returned.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public final class ResourceFontHelper {
    /**
     * Receives a font load result on the given handler's thread (the main thread for none).
     */
    public abstract static class Callback {
        public abstract void onFontLoaded(Typeface typeface);

        public abstract void onFailed(int reason);

        public final void notifySuccess(final Typeface typeface, Handler handler) {
            resolveHandler(handler).post(new Runnable() {
                @Override
                public void run() {
                    onFontLoaded(typeface);
                }
            });
        }

        public final void notifyError(final int reason, Handler handler) {
            resolveHandler(handler).post(new Runnable() {
                @Override
                public void run() {
                    onFailed(reason);
                }
            });
        }

        public static Handler resolveHandler(Handler handler) {
            // A null handler gets a new main-looper Handler on every call, and nothing is cached,
            // so the two notify methods each build their own.
            return handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }
    }
}
