package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Wraps the node that is being filled in for a virtual view.
 */
public final class AccessibilityNodeWrapper {
    public final AccessibilityNodeInfo info;

    public AccessibilityNodeWrapper(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public void addAction(NodeAction nodeAction) {
        info.addAction(nodeAction.action);
    }
}
