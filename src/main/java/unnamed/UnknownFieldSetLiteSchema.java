package unnamed;

public final class UnknownFieldSetLiteSchema extends UnknownFieldSchema {

    @Override // unnamed.UnknownFieldSchema
    public final int a(Object obj) {
        return ((UnknownFieldSetLite) obj).a();
    }

    @Override // unnamed.UnknownFieldSchema
    public final int b(Object obj) {
        return ((UnknownFieldSetLite) obj).b();
    }

    /**
     * The instance from UnknownFieldSetLite.c() is replaced with a new one from UnknownFieldSetLite.f() and stored on the message,
     * so later calls return that same object.
     */
    @Override // unnamed.UnknownFieldSchema
    public final Object c(Object obj) {
        GeneratedMessageLite message = (GeneratedMessageLite) obj;
        UnknownFieldSetLite fields = message.zzc;
        if (fields == UnknownFieldSetLite.c()) {
            fields = UnknownFieldSetLite.f();
            message.zzc = fields;
        }
        return fields;
    }

    @Override // unnamed.UnknownFieldSchema
    public final Object d(Object obj) {
        return ((GeneratedMessageLite) obj).zzc;
    }

    /**
     * If obj2 equals UnknownFieldSetLite.c(), obj is returned unchanged. If obj does, a new result from UnknownFieldSetLite.e is
     * returned. Otherwise obj is changed in place.
     */
    @Override // unnamed.UnknownFieldSchema
    public final Object e(Object obj, Object obj2) {
        if (UnknownFieldSetLite.c().equals(obj2)) {
            return obj;
        }
        if (UnknownFieldSetLite.c().equals(obj)) {
            return UnknownFieldSetLite.e((UnknownFieldSetLite) obj, (UnknownFieldSetLite) obj2);
        }
        UnknownFieldSetLite target = (UnknownFieldSetLite) obj;
        UnknownFieldSetLite source = (UnknownFieldSetLite) obj2;
        target.d(source);
        return target;
    }

    /**
     * The key is i shifted left by three with the low bits zero; for example, 2 becomes 16.
     */
    @Override // unnamed.UnknownFieldSchema
    public final void f(Object obj, int i, long j) {
        ((UnknownFieldSetLite) obj).j(i << 3, Long.valueOf(j));
    }

    @Override // unnamed.UnknownFieldSchema
    public final void g(Object obj) {
        ((GeneratedMessageLite) obj).zzc.h();
    }

    @Override // unnamed.UnknownFieldSchema
    public final void h(Object obj, Object obj2) {
        ((GeneratedMessageLite) obj).zzc = (UnknownFieldSetLite) obj2;
    }

    @Override // unnamed.UnknownFieldSchema
    public final void i(Object obj, ya5 output) {
        ((UnknownFieldSetLite) obj).k(output);
    }
}
