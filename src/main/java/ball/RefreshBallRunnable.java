package ball;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brasatec.shequ.FloatingBallHelper;

/**
 * Keeps the "新私信" badge beside the floating ball on the side that faces into the screen: left of
 * the ball while it sits on the right half, right of it on the left half.
 */
public final class RefreshBallRunnable implements Runnable {
    private final ViewGroup root;
    private final FrameLayout.LayoutParams ballParams;
    private final TextView badge;

    public RefreshBallRunnable(ViewGroup root, FrameLayout.LayoutParams ballParams, TextView badge) {
        this.root = root;
        this.ballParams = ballParams;
        this.badge = badge;
    }

    @Override
    public void run() {
        FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) badge.getLayoutParams();
        if (bl == null) return;
        int offset = FloatingBallHelper.dpToPx(root, 22);
        boolean ballOnLeft = ballParams.leftMargin + FloatingBallHelper.ballDiameter / 2 < root.getWidth() / 2;
        if (ballOnLeft) {
            bl.gravity = Gravity.TOP | Gravity.RIGHT;
            bl.leftMargin = 0;
            bl.rightMargin = -offset;
        } else {
            bl.gravity = Gravity.TOP | Gravity.LEFT;
            bl.rightMargin = 0;
            bl.leftMargin = -offset;
        }
        badge.setLayoutParams(bl);
    }
}
