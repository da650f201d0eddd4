/*
 * Handles touches on a floating ball, telling a tap from a drag and moving the ball by changing
 * the margins of a shared FrameLayout.LayoutParams. The single-element arrays and locBuf come from
 * the creator, so the down position, start margins and drag flag persist between events. DOWN
 * records the start and shrinks the view. MOVE becomes a drag past touchSlop and clamps the
 * margins. UP or CANCEL restores the scale and either forwards a tap to the top WebView's script
 * or snaps a drag to an edge and saves it under the prefs keys x and y.
 */
package com.brasatec.shequ;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 浮动按钮的拖动 / 点击 / 贴边吸附触摸监听器。
 * <p>
 * ACTION_DOWN 记录起始位，ACTION_MOVE 超过 {@code touchSlop} 判定为拖动并限位跟随，
 * ACTION_UP 若未拖动则执行点击逻辑（调用页面 JS 回调），若拖动则贴边吸附并保存位置。
 */
public final class DraggableFloatingTouchListener implements View.OnTouchListener {

    private final float[] downRawPos;
    private final int[] startMargins;
    private final FrameLayout.LayoutParams p;
    private final boolean[] isDrag;
    private final int touchSlop;
    private final ViewGroup parent;
    /**
     * Left margin may go down to -edgeOffset, and the right side may pass the parent width by
     * edgeOffset.
     */
    private final int edgeOffset;
    private final int size;
    private final FrameLayout self;
    private final int[] locBuf;
    /**
     * Stored as TouchCallback; the constructor only accepts a DynamicActivityHolder, which is the
     * type the tap path casts it back to.
     */
    private final TouchCallback callback;
    private final SharedPreferences prefs;

    public DraggableFloatingTouchListener(float[] downRawPos,
                                          int[] startMargins,
                                          FrameLayout.LayoutParams p,
                                          boolean[] isDrag,
                                          int touchSlop,
                                          ViewGroup parent,
                                          int edgeOffset,
                                          int ballDiameter,
                                          FrameLayout self,
                                          int[] locBuf,
                                          DynamicActivityHolder callback,
                                          SharedPreferences prefs) {
        this.downRawPos = downRawPos;
        this.startMargins = startMargins;
        this.p = p;
        this.isDrag = isDrag;
        this.touchSlop = touchSlop;
        this.parent = parent;
        this.edgeOffset = edgeOffset;
        this.size = ballDiameter;
        this.self = self;
        this.locBuf = locBuf;
        this.callback = callback;
        this.prefs = prefs;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawPos[0] = event.getRawX();
                downRawPos[1] = event.getRawY();
                startMargins[0] = p.leftMargin;
                startMargins[1] = p.topMargin;
                isDrag[0] = false;
                // Returning true on DOWN is what lets this listener receive the following MOVE and
                // UP events.
                v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).start();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the raw screen position at DOWN, so moving the view
                // under the finger does not skew them.
                int dx = (int) (event.getRawX() - downRawPos[0]);
                int dy = (int) (event.getRawY() - downRawPos[1]);

                // Until movement on either axis exceeds touchSlop the gesture still counts as a
                // tap and the ball stays put; once set, the drag flag stays true until the next
                // DOWN.
                if (!isDrag[0]) {
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        isDrag[0] = true;
                    } else {
                        return true;
                    }
                }

                int pw = parent.getWidth();
                int ph = parent.getHeight();

                // Horizontal range is -edgeOffset to pw - size + edgeOffset, with the upper bound
                // floored at 0; for example, pw 1080, size 150 and edgeOffset 30 give -30 to 960.
                int nl = startMargins[0] + dx;
                int minLeft = -edgeOffset;
                int maxLeft = Math.max(0, pw - size + edgeOffset);
                if (nl < minLeft) nl = minLeft;
                else if (nl > maxLeft) nl = maxLeft;
                p.leftMargin = nl;

                int nt = startMargins[1] + dy;
                // Vertically the ball stays fully inside the parent with no edge offset, and a
                // parent shorter than the ball pins topMargin to 0.
                int maxTop = Math.max(0, ph - size);
                nt = Math.max(0, Math.min(nt, maxTop));
                p.topMargin = nt;

                v.setLayoutParams(p);
                FloatingBallHelper.refreshBall();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                // On a tap, a ball left partly past an edge is first pulled back into 0 to width -
                // size, so the centre computed below uses the corrected margin.
                if (!isDrag[0]) {
                    // ----- 点击模式 -----
                    int currentParentW = parent.getWidth();
                    int leftMargin = p.leftMargin;

                    if (leftMargin < 0) p.leftMargin = 0;
                    else if (leftMargin > currentParentW - size) p.leftMargin = currentParentW - size;

                    self.setLayoutParams(p);
                    FloatingBallHelper.refreshBall();

                    parent.getLocationOnScreen(locBuf);
                    // Centre in screen coordinates is the parent's screen origin plus the margins
                    // plus half the diameter.
                    int centerX = locBuf[0] + p.leftMargin + size / 2;
                    int centerY = locBuf[1] + p.topMargin + size / 2;

                    // 调用页面 JS 的 __xuanfuToggle，传入浮球中心点在顶层 WebView 内的相对位置
                    if (callback != null) {
                        DynamicActivity act = ((DynamicActivityHolder) callback).activity;
                        try {
                            WebViewManage.WebViewWindow topWin = act.manage.getTopView();
                            WebView wv = (topWin != null) ? topWin.webview : null;
                            if (wv != null) {
                                int[] wvLoc = new int[2];
                                wv.getLocationOnScreen(wvLoc);
                                int ww = wv.getWidth();
                                int wh = wv.getHeight();
                                // 浮球中心点占 WebView 宽高的比例，限制在 0~1
                                float fx = ww > 0 ? ((float) (centerX - wvLoc[0])) / ww : 0.88f;
                                float fy = wh > 0 ? ((float) (centerY - wvLoc[1])) / wh : 0.60f;
                                fx = Math.max(0f, Math.min(1f, fx));
                                fy = Math.max(0f, Math.min(1f, fy));
                                try { AppLog.logThrottled("xuanfu_tap", "fx=" + fx + " fy=" + fy + " ww=" + ww + " wh=" + wh); } catch (Exception ignore) {}
                                // The guard expression calls __xuanfuToggle only when the page
                                // defines it, so pages without it simply ignore the tap.
                                String js = "window.__xuanfuToggle&&window.__xuanfuToggle(" + fx + "," + fy + ");";
                                wv.evaluateJavascript(js, null);
                                // Returning here skips the null-WebView log below, which runs only
                                // when no top window or WebView was found.
                                return true;
                            }
                        } catch (Exception e) {
                            // Any exception in the window lookup or script call is logged, and the
                            // event is still consumed.
                            Log.e(act.TAG, "xuanfu toggle error", e);
                            return true;
                        }
                        try { AppLog.logThrottled("xuanfu_tap_err", "top webview null"); } catch (Exception ignore) {}
                    }
                } else {
                    // ----- 贴边模式 -----
                    int parentW = parent.getWidth();
                    // After a drag the ball snaps only when it ends within 10 dp of either side;
                    // otherwise it stays where it was dropped.
                    int threshold = FloatingBallHelper.dpToPx(parent, 10);
                    if (p.leftMargin <= threshold) {
                        p.leftMargin = -edgeOffset;
                    } else if (p.leftMargin >= parentW - size - threshold) {
                        // Uses the same right-edge position as the MOVE clamp's maximum, so a
                        // snapped ball overhangs by edgeOffset.
                        p.leftMargin = Math.max(0, parentW - size + edgeOffset);
                    }
                    self.setLayoutParams(p);
                    FloatingBallHelper.refreshBall();
                    // apply writes asynchronously; x and y are the keys RestorePositionRunnable
                    // reads back.
                    prefs.edit()
                            .putInt("x", p.leftMargin)
                            .putInt("y", p.topMargin)
                            .apply();
                }
                return true;
        }
        // Other actions, such as extra pointers going down, are not consumed.
        return false;
    }
}
