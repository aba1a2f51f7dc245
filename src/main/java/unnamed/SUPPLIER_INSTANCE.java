package unnamed;

/**
 * Holder of the one SupplierFactory.
 */
public final class SUPPLIER_INSTANCE {
    private static final SupplierFactory INSTANCE = new SupplierFactory();

    public static SupplierFactory instance() {
        return INSTANCE;
    }
}
