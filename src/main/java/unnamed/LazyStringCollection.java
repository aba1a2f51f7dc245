package unnamed;

import java.util.List;

/**
 * List of strings whose elements may still be held as bytes; getRaw gives them undecoded.
 */
public interface LazyStringCollection extends List {
    Object getRaw(int index);

    LazyStringCollection asUnmodifiableView();

    List getUnmodifiableList();

    void addByteString(ByteString value);
}
