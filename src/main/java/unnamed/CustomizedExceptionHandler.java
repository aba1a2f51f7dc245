package unnamed;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Writes the stack trace of an uncaught exception to a file in the given folder of the external
 * storage, then lets the previous handler end the process as usual.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String folderName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CustomizedExceptionHandler(String folderName) {
        this.folderName = folderName;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // installed again at each start: keep one link to the system's handler
        this.previousHandler = previous instanceof CustomizedExceptionHandler
                ? ((CustomizedExceptionHandler) previous).previousHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), folderName);
            folder.mkdirs();
            FileWriter writer = new FileWriter(new File(folder, System.currentTimeMillis() + ".stacktrace"));
            writer.write(Log.getStackTraceString(e));
            writer.close();
        } catch (Exception ignored) {
            // no writable storage: the trace still reaches the system log below
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
