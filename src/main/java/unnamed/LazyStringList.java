/*
 * Holds a list of strings whose backing list may contain String, ByteString or byte[] elements.
 * Reads decode non-String elements as UTF-8 and replace them in place with the decoded String when
 * the bytes are valid UTF-8, so later reads skip decoding. Structural mutators call ensureMutable
 * first and then increment modCount. The shared EMPTY instance is immutable and backed by
 * Collections.emptyList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class LazyStringList extends AbstractProtoList implements RandomAccess, LazyStringCollection {

    /**
     * Built through the boolean constructor, which passes false to the superclass, so mutators
     * reject changes through ensureMutable.
     */
    public static final LazyStringList EMPTY = new LazyStringList(false);

    @Deprecated
    public static final LazyStringCollection EMPTY_DEPRECATED = LazyStringList.EMPTY;

    public final List list;

    public LazyStringList() {
        this(10);
    }

    public LazyStringList(final int capacity) {
        super(true);
        this.list = new ArrayList(capacity);
    }

    /**
     * The given ArrayList becomes the backing store itself; mutableCopyWithCapacity relies on this
     * to wrap its fresh copy.
     */
    public LazyStringList(final ArrayList list) {
        super(true);
        this.list = list;
    }

    public LazyStringList(final boolean b) {
        super(false);
        this.list = Collections.emptyList();
    }

    /**
     * Anything that is neither String nor ByteString is cast to byte[], so any other element type
     * throws ClassCastException.
     */
    public static String asString(final Object o) {
        if (o instanceof String) {
            return (String)o;
        }
        if (o instanceof ByteString) {
            return ((ByteString)o).decodeString(Utf8Codec.UTF8);
        }
        return Utf8Codec.decode((byte[])o);
    }

    @Override
    public final Object getRaw(final int index) {
        return this.list.get(index);
    }

    @Override
    public final LazyStringCollection asUnmodifiableView() {
        // A modifiable list gets a wrapping read-only view; a list that is already immutable
        // serves as its own view.
        if (this.isModifiable()) {
            return new UnmodifiableLazyStringList(this);
        }
        return this;
    }

    @Override
    public final void add(final int n, final Object o) {
        // The cast means add accepts only Strings; raw ByteStrings enter through addByteString.
        final String s = (String)o;
        this.ensureMutable();
        this.list.add(n, s);
        ++this.modCount;
    }

    @Override
    public final boolean addAll(int modCount, Collection collection) {
        this.ensureMutable();
        // For another lazy collection, the contents of its getUnmodifiableList are added instead
        // of the collection itself.
        if (collection instanceof LazyStringCollection) {
            collection = (Collection)((LazyStringCollection)collection).getUnmodifiableList();
        }
        final boolean addAll = this.list.addAll(modCount, collection);
        ++this.modCount;
        return addAll;
    }

    @Override
    public final boolean addAll(final Collection collection) {
        return this.addAll(this.size(), collection);
    }

    @Override
    public final void clear() {
        this.ensureMutable();
        this.list.clear();
        ++this.modCount;
    }

    @Override
    public final List getUnmodifiableList() {
        return Collections.unmodifiableList((List<?>)this.list);
    }

    @Override
    public final ProtoList mutableCopyWithCapacity(final int n) {
        // The capacity must hold every current element; for example, with size 5 a request for
        // capacity 3 throws. The copy keeps raw elements, without decoding them.
        if (n < this.size()) {
            throw new IllegalArgumentException();
        }
        final ArrayList list = new ArrayList(n);
        list.addAll((Collection)this.list);
        return new LazyStringList(list);
    }

    @Override
    public final void addByteString(final ByteString byteString) {
        this.ensureMutable();
        this.list.add(byteString);
        ++this.modCount;
    }

    @Override
    public final String get(int isValidUtf8) {
        final Object value = this.list.get(isValidUtf8);
        if (value instanceof String) {
            return (String)value;
        }
        if (value instanceof ByteString) {
            final ByteString byteString = (ByteString)value;
            final String decodeString = byteString.decodeString(Utf8Codec.UTF8);
            if (byteString.isValidUtf8()) {
                this.list.set(isValidUtf8, decodeString);
            }
            return decodeString;
        }
        final byte[] array = (byte[])value;
        final String decode = Utf8Codec.decode(array);
        if (Utf8Validator.isValid(array)) {
            this.list.set(isValidUtf8, decode);
        }
        return decode;
    }

    @Override
    public final Object remove(final int n) {
        this.ensureMutable();
        final Object remove = this.list.remove(n);
        ++this.modCount;
        // The caller receives the removed element in decoded String form, whatever raw type it
        // had.
        return asString(remove);
    }

    @Override
    public final Object set(final int n, final Object o) {
        final String s = (String)o;
        this.ensureMutable();
        // Returns the previous element decoded to a String.
        return asString(this.list.set(n, s));
    }

    @Override
    public final int size() {
        return this.list.size();
    }
}
