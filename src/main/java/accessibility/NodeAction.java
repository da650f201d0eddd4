package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * An accessibility action that can be added to a node through AccessibilityNodeWrapper.
 */
public final class NodeAction {
    public static final NodeAction ACTION_CLICK = new NodeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);

    public final AccessibilityNodeInfo.AccessibilityAction action;

    private NodeAction(AccessibilityNodeInfo.AccessibilityAction action) {
        this.action = action;
    }
}
