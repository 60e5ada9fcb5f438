// Stand-in for the SlidingMenu library view: a side menu laid over the activity's content. The menu
// layout is inflated into the activity's view tree (so activity.findViewById finds its views) and is
// hidden until toggled; the strip left beside it (the behind offset) is shaded and closes it when
// tapped. There are no swipe gestures and no slide animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout menuFrame;
    private final View shade;
    private boolean fadeEnabled;
    private float fadeDegree;

    public SlidingMenu(Activity activity) {
        super(activity);
        setOrientation(HORIZONTAL);
        setVisibility(GONE);
        menuFrame = new FrameLayout(activity);
        // Clicks on the menu's background must not fall through to the content below.
        menuFrame.setClickable(true);
        addView(menuFrame, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        shade = new View(activity);
        shade.setOnClickListener(v -> toggle());
        addView(shade, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Only LEFT is supported: the menu is on the left and the shaded strip on the right. */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("Only SlidingMenu.LEFT is supported");
        }
    }

    /** Width of the content left visible beside the open menu, from a dimension resource. */
    public void setBehindOffsetRes(int resId) {
        shade.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shade.requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        updateShade();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        updateShade();
    }

    private void updateShade() {
        shade.setBackgroundColor(fadeEnabled ? Color.argb(Math.round(fadeDegree * 255), 0, 0, 0) : Color.TRANSPARENT);
    }

    /** Lays the (hidden) menu over the activity's content view. Only SLIDING_CONTENT is supported. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("Only SlidingMenu.SLIDING_CONTENT is supported");
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Accepted for the callers; this stand-in has no swipe gestures, so every touch mode acts as none. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** Accepted for the callers; without swipe gestures the menu only moves through toggle. */
    public void setSlidingEnabled(boolean enabled) {
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Opens the menu when it is closed, closes it when it is open. */
    public void toggle() {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
        if (isMenuShowing()) {
            bringToFront();
        }
    }

    /** As toggle(); the stand-in does not animate. */
    public void toggle(boolean animate) {
        toggle();
    }
}
