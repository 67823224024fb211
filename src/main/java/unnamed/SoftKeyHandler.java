package unnamed;

/**
 * Receives a UI layer's soft key as its prefix followed by "LSOFT" or "RSOFT".
 */
public interface SoftKeyHandler {
    void onSoftKey(String key);
}
