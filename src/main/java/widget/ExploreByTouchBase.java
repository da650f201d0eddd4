package widget;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import accessibility.AccessibilityNodeWrapper;

import java.util.ArrayList;

/**
 * Accessibility delegate of a host view that shows parts of the host as virtual views. The host's
 * node lists every visible virtual view as a child; a virtual view's node is filled in by
 * onPopulateNodeForVirtualView.
 */
public abstract class ExploreByTouchBase
        extends View.AccessibilityDelegate {
    private final View host;

    private final AccessibilityNodeProvider nodeProvider = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            return virtualViewId == View.NO_ID ? createHostNode() : createVirtualNode(virtualViewId);
        }
    };

    public ExploreByTouchBase(View host) {
        this.host = host;
    }

    /** Adds the ids (Integer) of the virtual views that are visible now. */
    public abstract void getVisibleVirtualViews(ArrayList arrayList);

    public abstract void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeWrapper node);

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View view) {
        return nodeProvider;
    }

    private AccessibilityNodeInfo createHostNode() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(host);
        host.onInitializeAccessibilityNodeInfo(node);
        ArrayList<Integer> ids = new ArrayList<>();
        getVisibleVirtualViews(ids);
        for (int id : ids) {
            node.addChild(host, id);
        }
        return node;
    }

    private AccessibilityNodeInfo createVirtualNode(int virtualViewId) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(host, virtualViewId);
        node.setParent(host);
        node.setPackageName(host.getContext().getPackageName());
        node.setClassName(host.getClass().getName());
        onPopulateNodeForVirtualView(virtualViewId, new AccessibilityNodeWrapper(node));
        return node;
    }
}
