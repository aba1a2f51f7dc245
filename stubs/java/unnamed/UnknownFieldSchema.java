// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public abstract class UnknownFieldSchema {
    public abstract int a(Object fields);

    public abstract int b(Object fields);

    public abstract Object c(Object message);

    public abstract Object d(Object message);

    public abstract Object e(Object fields, Object other);

    public abstract void f(Object fields, int number, long value);

    public abstract void g(Object message);

    public abstract void h(Object message, Object fields);

    public abstract void i(Object fields, ya5 output);
}
