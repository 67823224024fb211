package unnamed;

/**
 * Receives an item's result: 1 when an item is picked, 2 when a menu is done.
 */
public interface MenuListener {
    void onResult(int result);
}
