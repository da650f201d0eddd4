/*
 * Checks the floating ball that DynamicActivity adds to its content root through
 * FloatingBallHelper: where it starts, how a drag is clamped and snapped to an edge, how a move
 * within the touch slop still counts as a tap, and how the position is kept in "xuanfu_ball"
 * preferences across starts. `start` waits until the helper's static reference holds the new
 * activity's ball, then keeps that ball and its layout params for the touch helpers. The unread
 * badge is driven through the JS bridge and its side follows the ball's position.
 */
package com.brasatec.shequ;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brasatec.shequ.jsObject.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Robolectric's default screen: the content root is 320 x 470 px; the ball is 50 px, 16 px of it may hide. */
@RunWith(RobolectricTestRunner.class)
public class FloatingBallTest {
    /**
     * Snapped to the right the left margin is 320 - 50 + 16 = 286; snapped to the left it is -16.
     */
    static final int W = 320, H = 470, SIZE = 50, PEEK = 16;
    DynamicActivity activity;
    FrameLayout ball;
    FrameLayout.LayoutParams lp;
    SharedPreferences prefs;
    /**
     * Moves no larger than this are treated as a tap.
     */
    int slop;

    @Before
    public void setUp() {
        StandIn.bindDownloadService();
        activity = start();
        prefs = activity.getSharedPreferences("xuanfu_ball", 0);
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    DynamicActivity start() {
        DynamicActivity a = Robolectric.buildActivity(DynamicActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), DynamicActivity.class).putExtra("url", "http://127.0.0.1"))
                .setup().get();
        // The static reference may still hold the previous activity's ball, so the wait also
        // checks that the ball's context is this activity.
        StandIn.await(() -> FloatingBallHelper.layoutRef.get() != null
                && FloatingBallHelper.layoutRef.get().getContext() == a);
        ball = FloatingBallHelper.layoutRef.get();
        lp = (FrameLayout.LayoutParams) ball.getLayoutParams();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    void touch(int action, int x, int y) {
        // The event goes straight to the ball, and idling then runs any work the ball posted in
        // response.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drag(int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    TextView badge() {
        return (TextView) ball.getChildAt(1);
    }

    @Test
    public void floatingBall() {
        assertSame(activity.findViewById(android.R.id.content), ball.getParent());
        assertEquals(W - SIZE + PEEK, lp.leftMargin);
        // 470 * 0.55 = 258.5, so the ball starts at 258 px from the top.
        assertEquals((int) (H * 0.55), lp.topMargin);

        // A drag of zero is a tap, which calls the toggle function in the top WebView's page.
        drag(0, 0);
        WebView web = activity.manage.getTopView().getWebView();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.__xuanfuToggle&&window.__xuanfuToggle("));

        // Moving 265 px left puts the margin at 286 - 265 = 21, close enough to snap to -16; the
        // top goes to 258 + 40 = 298 and both survive a restart.
        drag(-(W - SIZE) + 5, 40);
        assertEquals(-PEEK, lp.leftMargin);
        int y = (int) (H * 0.55) + 40;
        assertEquals(y, lp.topMargin);
        assertEquals(-PEEK, prefs.getInt("x", 0));
        activity = start();
        assertEquals(-PEEK, lp.leftMargin);
        assertEquals(y, lp.topMargin);

        Core core = (Core) shadowOf(activity.manage.getTopView().getWebView()).getJavascriptInterface("JSBridgePlugin");
        // The badge (child 1) shows for a positive count and hides at 0, and each change is
        // applied only after the main looper runs.
        core.setUnreadCount(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge().getVisibility());
        core.setUnreadCount(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge().getVisibility());
    }

    @Test
    public void dragIsClampedAndSnapsOnlyNearAnEdge() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // During a move the ball is clamped: at most -16 on the left, and between 0 and 470 - 50 =
        // 420 vertically.
        touch(MotionEvent.ACTION_MOVE, -1000, 1000);
        assertEquals(-PEEK, lp.leftMargin);
        assertEquals(H - SIZE, lp.topMargin);
        touch(MotionEvent.ACTION_MOVE, 1000, -1000);
        assertEquals(W - SIZE + PEEK, lp.leftMargin);
        assertEquals(0, lp.topMargin);
        // Ending 170 px left of the down point gives 286 - 170 = 116, far from both edges, so
        // nothing snaps and 116 is saved.
        touch(MotionEvent.ACTION_MOVE, -70, 100);
        touch(MotionEvent.ACTION_UP, -70, 100);
        assertEquals(W - SIZE + PEEK - 170, lp.leftMargin);
        assertEquals(W - SIZE + PEEK - 170, prefs.getInt("x", 0));

        WebView web = activity.manage.getTopView().getWebView();
        // dispatchOnScrollChanged is hidden, so reflection is used to fire the scroll listeners;
        // once the WebView has scrolled by 100 px the ball goes to the left edge.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(web.getViewTreeObserver());
        web.scrollTo(0, 100);
        scrolled.invoke(web.getViewTreeObserver());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-PEEK, lp.leftMargin);
    }

    @Test
    public void slopTapAndBadgeSide() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving exactly the slop on each axis leaves the ball where it was.
        touch(MotionEvent.ACTION_MOVE, 100 - slop, 100 + slop);
        assertEquals(W - SIZE + PEEK, lp.leftMargin);
        assertEquals((int) (H * 0.55), lp.topMargin);
        // Releasing after that counts as a tap, which saves no position and shows the ball fully
        // at 320 - 50 = 270 with its badge at the top left.
        touch(MotionEvent.ACTION_UP, 100 - slop, 100 + slop);
        assertFalse(prefs.contains("x"));
        assertEquals(W - SIZE, lp.leftMargin);
        FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) badge().getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, bl.gravity);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving 136 px left puts the margin at 270 - 136 = 134, one pixel past half of the 270 px
        // travel, and the badge flips to the top right with a -22 right margin.
        touch(MotionEvent.ACTION_MOVE, 100 - (W - SIZE) / 2 - 1, 100);
        assertEquals(W - SIZE - (W - SIZE) / 2 - 1, lp.leftMargin);
        assertEquals(Gravity.TOP | Gravity.RIGHT, bl.gravity);
        assertEquals(-22, bl.rightMargin);
        assertEquals(0, bl.leftMargin);
    }
}
