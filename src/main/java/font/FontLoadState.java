package font;

import java.lang.ref.WeakReference;

/**
 * State of a font load: done once the font arrived or failed; callbackRef holds the target to
 * refresh without keeping it alive.
 */
public final class FontLoadState {
    public boolean done;
    public WeakReference<FontCallbackTarget> callbackRef;

    public FontLoadState(FontCallbackTarget target) {
        this.callbackRef = new WeakReference<>(target);
    }
}
