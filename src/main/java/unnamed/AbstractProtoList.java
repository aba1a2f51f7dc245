package unnamed;

import java.util.AbstractList;

/**
 * Base of the repeated-field lists: every change must call ensureMutable first.
 */
public abstract class AbstractProtoList extends AbstractList implements ProtoList {
    private final boolean modifiable;

    public AbstractProtoList(boolean modifiable) {
        this.modifiable = modifiable;
    }

    @Override
    public boolean isModifiable() {
        return modifiable;
    }

    public void ensureMutable() {
        if (!modifiable) {
            throw new UnsupportedOperationException();
        }
    }
}
