package unnamed;

public final class xs4 extends rq4 {

    @Override // unnamed.rq4
    public final int a(Object obj) {
        return ((ur4) obj).a();
    }

    @Override // unnamed.rq4
    public final int b(Object obj) {
        return ((ur4) obj).b();
    }

    /**
     * The instance from ur4.c() is replaced with a new one from ur4.f() and stored on the message,
     * so later calls return that same object.
     */
    @Override // unnamed.rq4
    public final Object c(Object obj) {
        yv2 message = (yv2) obj;
        ur4 fields = message.zzc;
        if (fields == ur4.c()) {
            fields = ur4.f();
            message.zzc = fields;
        }
        return fields;
    }

    @Override // unnamed.rq4
    public final Object d(Object obj) {
        return ((yv2) obj).zzc;
    }

    /**
     * If obj2 equals ur4.c(), obj is returned unchanged. If obj does, a new result from ur4.e is
     * returned. Otherwise obj is changed in place.
     */
    @Override // unnamed.rq4
    public final Object e(Object obj, Object obj2) {
        if (ur4.c().equals(obj2)) {
            return obj;
        }
        if (ur4.c().equals(obj)) {
            return ur4.e((ur4) obj, (ur4) obj2);
        }
        ur4 target = (ur4) obj;
        ur4 source = (ur4) obj2;
        target.d(source);
        return target;
    }

    /**
     * The key is i shifted left by three with the low bits zero; for example, 2 becomes 16.
     */
    @Override // unnamed.rq4
    public final void f(Object obj, int i, long j) {
        ((ur4) obj).j(i << 3, Long.valueOf(j));
    }

    @Override // unnamed.rq4
    public final void g(Object obj) {
        ((yv2) obj).zzc.h();
    }

    @Override // unnamed.rq4
    public final void h(Object obj, Object obj2) {
        ((yv2) obj).zzc = (ur4) obj2;
    }

    @Override // unnamed.rq4
    public final void i(Object obj, ya5 output) {
        ((ur4) obj).k(output);
    }
}
