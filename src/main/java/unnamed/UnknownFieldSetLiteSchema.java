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
     * The instance from UnknownFieldSetLite.getDefaultInstance() is replaced with a new one from UnknownFieldSetLite.newInstance() and stored on the message,
     * so later calls return that same object.
     */
    @Override // unnamed.UnknownFieldSchema
    public final Object getBuilderFromMessage(Object obj) {
        GeneratedMessageLite message = (GeneratedMessageLite) obj;
        UnknownFieldSetLite fields = message.unknownFields;
        if (fields == UnknownFieldSetLite.getDefaultInstance()) {
            fields = UnknownFieldSetLite.newInstance();
            message.unknownFields = fields;
        }
        return fields;
    }

    @Override // unnamed.UnknownFieldSchema
    public final Object getFromMessage(Object obj) {
        return ((GeneratedMessageLite) obj).unknownFields;
    }

    /**
     * If obj2 equals UnknownFieldSetLite.getDefaultInstance(), obj is returned unchanged. If obj does, a new result from UnknownFieldSetLite.mutableCopyOf is
     * returned. Otherwise obj is changed in place.
     */
    @Override // unnamed.UnknownFieldSchema
    public final Object merge(Object obj, Object obj2) {
        if (UnknownFieldSetLite.getDefaultInstance().equals(obj2)) {
            return obj;
        }
        if (UnknownFieldSetLite.getDefaultInstance().equals(obj)) {
            return UnknownFieldSetLite.mutableCopyOf((UnknownFieldSetLite) obj, (UnknownFieldSetLite) obj2);
        }
        UnknownFieldSetLite target = (UnknownFieldSetLite) obj;
        UnknownFieldSetLite source = (UnknownFieldSetLite) obj2;
        target.mergeFrom(source);
        return target;
    }

    /**
     * The key is i shifted left by three with the low bits zero; for example, 2 becomes 16.
     */
    @Override // unnamed.UnknownFieldSchema
    public final void addVarint(Object obj, int i, long j) {
        ((UnknownFieldSetLite) obj).storeField(i << 3, Long.valueOf(j));
    }

    @Override // unnamed.UnknownFieldSchema
    public final void g(Object obj) {
        ((GeneratedMessageLite) obj).unknownFields.h();
    }

    @Override // unnamed.UnknownFieldSchema
    public final void setToMessage(Object obj, Object obj2) {
        ((GeneratedMessageLite) obj).unknownFields = (UnknownFieldSetLite) obj2;
    }

    @Override // unnamed.UnknownFieldSchema
    public final void writeTo(Object obj, ya5 output) {
        ((UnknownFieldSetLite) obj).writeTo(output);
    }
}
