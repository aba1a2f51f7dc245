/*
 * Payload source that reports signal version 8. Its signal is an already completed future holding
 * a ListPayload of the set's elements, copied in iteration order on each call; the elements must
 * be strings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Set;

public final class StringSetPayloadSource implements PayloadSource {
    public final Set tags;

    public StringSetPayloadSource(Set tags) {
        this.tags = tags;
    }

    @Override
    public final int getSignalVersion() {
        return 8;
    }

    @Override
    public final ListenableResult getSignal() {
        ArrayList<String> tagList = new ArrayList<>();
        for (String tag : (Set<String>) tags) {
            tagList.add(tag);
        }
        return FutureUtils.immediateFuture(new ListPayload(tagList));
    }
}
