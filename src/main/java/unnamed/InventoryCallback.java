package unnamed;

/** Marks the answer handler of an inventory (owned products) query. */
public interface InventoryCallback {
}
