// Working replacement for the SlidingMenu library (not served here), written from its callers: the
// activity's content slides aside to show a menu behind it, without animation or drag gestures.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout _behind;
    private final FrameLayout _above;
    private int _mode = LEFT;
    private int _behindOffset;
    private int _shadowWidth;
    private Drawable _shadowDrawable;
    private boolean _menuShowing;
    private OnOpenListener _openListener;
    private OnOpenedListener _openedListener;
    private OnCloseListener _closeListener;
    private OnClosedListener _closedListener;

    public SlidingMenu(Context context) {
        super(context);
        _behind = new FrameLayout(context);
        _above = new FrameLayout(context);
        addView(_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(_above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _behind.setVisibility(INVISIBLE);
    }

    // The menu shows on this side of the content.
    public void setMode(int mode) {
        _mode = mode;
        _layoutBehind();
    }

    // There are no drag gestures here, so the touch mode changes nothing.
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidth(int width) {
        _shadowWidth = width;
    }

    public void setShadowDrawable(int resId) {
        _shadowDrawable = getContext().getResources().getDrawable(resId);
    }

    // How many pixels of the content stay visible beside the open menu.
    public void setBehindOffset(int offset) {
        _behindOffset = offset;
        _layoutBehind();
    }

    // The fade darkens the menu while it slides; menus here show at once, so it changes nothing.
    public void setFadeDegree(float degree) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setMenu(View menu) {
        _behind.removeAllViews();
        _behind.addView(menu);
    }

    // Puts this menu in place of the activity's content, which moves into it.
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _above.addView(content);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        _openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        _openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        _closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        _closedListener = listener;
    }

    public boolean isMenuShowing() {
        return _menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (_menuShowing) {
            showContent();
        } else {
            _showMenu();
        }
    }

    // Listeners hear of a change after isMenuShowing has taken its new value.
    private void _showMenu() {
        if (_menuShowing) {
            return;
        }
        _menuShowing = true;
        if (_openListener != null) {
            _openListener.onOpen();
        }
        _behind.setVisibility(VISIBLE);
        int menuWidth = Math.max(0, getWidth() - _behindOffset);
        _above.setTranslationX(_mode == LEFT ? menuWidth : -menuWidth);
        invalidate();
        if (_openedListener != null) {
            _openedListener.onOpened();
        }
    }

    public void showContent() {
        if (!_menuShowing) {
            return;
        }
        _menuShowing = false;
        if (_closeListener != null) {
            _closeListener.onClose();
        }
        _above.setTranslationX(0);
        _behind.setVisibility(INVISIBLE);
        invalidate();
        if (_closedListener != null) {
            _closedListener.onClosed();
        }
    }

    private void _layoutBehind() {
        LayoutParams params = (LayoutParams) _behind.getLayoutParams();
        params.leftMargin = _mode == RIGHT ? _behindOffset : 0;
        params.rightMargin = _mode == LEFT ? _behindOffset : 0;
        _behind.setLayoutParams(params);
    }

    // The shadow falls on the menu along the edge of the moved content.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_menuShowing && _shadowDrawable != null) {
            int edge = (int) (_above.getLeft() + _above.getTranslationX());
            if (_mode == RIGHT) {
                edge += _above.getWidth() + _shadowWidth;
            }
            _shadowDrawable.setBounds(edge - _shadowWidth, 0, edge, getHeight());
            _shadowDrawable.draw(canvas);
        }
    }
}
