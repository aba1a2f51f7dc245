package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Thread construction is delegated to the creator; this class supplies only the name.
 */
public final class ConsentThreadFactory implements ThreadFactory {
    public final ThreadFactoryCreator threadCreator;
    public final String threadName;

    // The given name is ignored; every thread gets the same fixed name.
    public ConsentThreadFactory(ThreadFactoryCreator threadCreator2, String threadName2) {
        this.threadCreator = threadCreator2;
        this.threadName = "Google consent worker";
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return this.threadCreator.createThread(this.threadName, runnable);
    }
}
