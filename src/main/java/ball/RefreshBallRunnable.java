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
        FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) badge.getLayoutParams();
        if (badgeParams == null) return;
        int offset = FloatingBallHelper.dpToPx(root, 22);
        boolean ballOnLeft = ballParams.leftMargin + FloatingBallHelper.ballDiameter / 2 < root.getWidth() / 2;
        if (ballOnLeft) {
            badgeParams.gravity = Gravity.TOP | Gravity.RIGHT;
            badgeParams.leftMargin = 0;
            badgeParams.rightMargin = -offset;
        } else {
            badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
            badgeParams.rightMargin = 0;
            badgeParams.leftMargin = -offset;
        }
        badge.setLayoutParams(badgeParams);
    }
}
