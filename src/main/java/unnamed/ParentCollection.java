package unnamed;

/** A wrapped value collection that can be the ancestor of another one. */
public interface ParentCollection {
}
