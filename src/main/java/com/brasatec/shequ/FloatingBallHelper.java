/*
 * Builds a draggable round ball with a hidden red text badge and adds it to an activity's content
 * view. It keeps weak references to the badge, container and root, plus the ball's layout params,
 * in static fields. attach must run first: refreshBall later reads those statics and posts a
 * RefreshBallRunnable, or does nothing if attach never ran or the views were collected.
 * RestorePositionRunnable and DraggableFloatingTouchListener handle position restore and dragging,
 * and both share one LayoutParams instance and one preferences file.
 */
package com.brasatec.shequ;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import ball.RefreshBallRunnable;

/**
 * 悬浮球管理器：创建悬浮球及“新私信”提示，处理拖拽
 */
abstract public class FloatingBallHelper {
    /**
     * The statics hold only the latest attach, and a second activity overwrites them; weak
     * references let the views be collected along with their activity.
     */
    public static WeakReference<TextView> badgeRef = new WeakReference<>(null);
    public static WeakReference<ViewGroup> groupRef = new WeakReference<>(null);
    public static FrameLayout.LayoutParams ballParams = null;
    /**
     * Set from peek in attach: 32 percent of the ball diameter, truncated, so a 150px ball gives
     * 48px.
     */
    public static int edgeOffset = 0;
    public static int ballDiameter = 0;

    /**
     * 附着悬浮球到Activity：创建悬浮球视图，添加红点提示，初始化拖拽逻辑
     * @param activity 宿主Activity
     * @param callback 回调接口，用于Activity与悬浮球的交互
     */
    public static void attach(final Activity activity, final DynamicActivityHolder callback) {
        // Returns without changes for a null activity or one that has no content view, and leaves
        // the statics as they were.
        if (activity == null) return;
        final ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;

        // Turning off clipping on root and its parent lets the badge, which sits at negative
        // margins, draw outside the ball; any failure is ignored.
        try {
            root.setClipChildren(false);
            ViewParent p = root.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).setClipChildren(false);
        } catch (Throwable ignore) {}

        // At density 3, size is 150px and peek is (int)(150 × 0.32) = 48px.
        final int size = dpToPx(root, 50);
        final int peek = (int) (size * 0.32);

        final FrameLayout container = new FrameLayout(activity);

        final TextView ball = new TextView(activity);
        ball.setText("≡");
        ball.setTextColor(0xFFFFFFFF);
        ball.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        ball.setGravity(Gravity.CENTER);
        GradientDrawable ballBackground = new GradientDrawable();
        ballBackground.setShape(GradientDrawable.OVAL);
        ballBackground.setColor(Color.parseColor("#CC2F2F2F"));
        ball.setBackground(ballBackground);
        ball.setAlpha(0.93f);
        FrameLayout.LayoutParams ballLp = new FrameLayout.LayoutParams(size, size);
        ball.setLayoutParams(ballLp);
        container.addView(ball);

        // “新私信”文字提示，位于按钮的左上角外侧
        TextView badge = new TextView(activity);
        badge.setText("新私信");
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setPadding(dpToPx(root, 6), dpToPx(root, 4), dpToPx(root, 6), dpToPx(root, 4));
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setShape(GradientDrawable.RECTANGLE);
        badgeBackground.setCornerRadius(dpToPx(root, 8));
        badgeBackground.setColor(0xFFE5484D); // 鲜艳红
        badge.setBackground(badgeBackground);
        // The badge is hidden at creation; attach itself never shows it.
        badge.setVisibility(View.GONE);

// 让提示文字本身也有轻微旋转，立体感增强
        badge.setRotation(-8f);

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
// 将提示贴到球体左上“角落外侧”，略微旋转以呈现立体感
        badgeParams.leftMargin = -dpToPx(root, 22);
        badgeParams.topMargin = -dpToPx(root, 4);
        badge.setLayoutParams(badgeParams);
        container.addView(badge);


        // This works together with root's clip settings; without it, the part of the badge outside
        // the 50dp box would be cut off.
        container.setClipChildren(false);
        container.setClipToPadding(false);

        badgeRef = new WeakReference<>(badge);

        // 保存到弱引用
        layoutRef = new WeakReference<>(container);

        try { container.setElevation(dpToPx(root, 8)); } catch (Throwable ignore) {}

        // This same lp object is stored statically, passed to the restore task and the touch
        // listener, and used in addView, so a margin change made by any of them moves the ball.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // The ball starts at the top-left corner until the posted restore task applies the saved
        // position.
        lp.leftMargin = 0;
        lp.topMargin = 0;

        // 把 root 及 lp 保存到字段，供 refreshBall() 使用
        groupRef = new WeakReference<>(root);
        ballParams = lp;
        edgeOffset = peek;
        ballDiameter = size;

        final SharedPreferences sp = activity.getSharedPreferences("xuanfu_ball", Activity.MODE_PRIVATE);
        final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The arrays act as mutable holders that the touch listener updates across events, because
        // captured locals must be final.
        final float[] downRaw = new float[2];
        final int[] downMargin = new int[2];
        final boolean[] dragging = {false};
        final int[] rootOnScreen = {0,0};
        root.getLocationOnScreen(rootOnScreen);

        // Posting delays the restore until root has been through layout.
        root.post(new RestorePositionRunnable(root, sp, size, lp, peek, container));

        container.setOnTouchListener(new DraggableFloatingTouchListener(downRaw, downMargin, lp, dragging, touchSlop, root, peek, size, container, rootOnScreen, callback, sp));

        // The view is added last, so the listener and params are in place before it can receive
        // touches.
        root.addView(container, lp);
    }

    // 工具
    public static int dpToPx(View v, int dp) {
        // The cast truncates toward zero: 6dp at density 2.625 is 15.75, giving 15px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, v.getResources().getDisplayMetrics());
    }

    public static WeakReference<FrameLayout> layoutRef = new WeakReference<>(null);
    public static void refreshBall() {
        TextView v = badgeRef.get();
        ViewGroup root = groupRef.get();
        FrameLayout.LayoutParams lp = ballParams;
        // Returns when attach has not run or the badge or root has been collected.
        if (v == null || root == null || lp == null) return;
        // View.post queues the work on the UI thread, so refreshBall can be called from any
        // thread.
        v.post(new RefreshBallRunnable(root, lp, v));
    }

}
