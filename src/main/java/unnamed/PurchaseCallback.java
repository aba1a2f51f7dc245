package unnamed;

/** Marks the answer handler of a purchase flow. */
public interface PurchaseCallback {
}
