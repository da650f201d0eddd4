package font;

/**
 * Marks an object that a font load reports back to through FontLoadState.callbackRef.
 */
public interface FontCallbackTarget {
}
