// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

/**
 * Abstract operations for reading, merging, adding to and writing a message's unknown fields.
 */
public abstract class UnknownFieldSchema {
    public abstract int a(Object fields);

    public abstract int b(Object fields);

    public abstract Object getBuilderFromMessage(Object message);

    public abstract Object getFromMessage(Object message);

    public abstract Object merge(Object fields, Object other);

    public abstract void addVarint(Object fields, int number, long value);

    public abstract void g(Object message);

    public abstract void setToMessage(Object message, Object fields);

    public abstract void writeTo(Object fields, ya5 output);
}
