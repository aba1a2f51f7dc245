package unnamed;

import java.util.List;

/**
 * A message's repeated field. An unmodifiable list is copied before it is changed.
 */
public interface ProtoList extends List {
    boolean isModifiable();

    ProtoList mutableCopyWithCapacity(int capacity);
}
