/*
 * Names each new thread "AdWorker(prefix) #n", where n counts up from 1 for each factory, so the
 * first three threads get #1, #2 and #3.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdWorkerThreadFactory implements ThreadFactory {
    public final String prefix;
    public final AtomicInteger counter;

    public AdWorkerThreadFactory(String prefix) {
        this.prefix = prefix;
        counter = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable r) {
        // getAndIncrement is atomic, so threads created concurrently still get distinct numbers.
        return new Thread(r, "AdWorker(" + prefix + ") #" + counter.getAndIncrement());
    }
}
