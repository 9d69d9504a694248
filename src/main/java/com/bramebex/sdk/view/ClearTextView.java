/*
 * TextView row whose right-hand compound drawable serves as a delete mark: each touch release
 * tells the listener whether it landed on the mark, and then normal TextView handling runs.
 */
package com.bramebex.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 末尾带删除标记的 TextView（账号下拉列表的一行）。
 * 点在右侧标记区域回调 onClearClick(true)，点在其他位置回调 onClearClick(false)。
 */
public class ClearTextView extends TextView {

    private OnClearTextViewClickListenr mOnClearClickListenr;

    public ClearTextView(Context context) {
        this(context, null);
    }

    public ClearTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 布局里没有指定右侧图标时用系统的删除图标
        Drawable[] drawables = getCompoundDrawables();
        // Index 2 is the right-hand drawable, because the order is left, top, right, bottom.
        Drawable clear = drawables[2];
        if (clear == null) {
            clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            // setCompoundDrawables draws with the drawable's current bounds, so its intrinsic size
            // is set first.
            clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
            setCompoundDrawables(drawables[0], drawables[1], clear, drawables[3]);
        }
        // 可点击才能收到 ACTION_UP
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mOnClearClickListenr != null) {
            // getTotalPaddingRight spans the drawable, its padding and the right padding. In a 600
            // px row with 48 px of it, x 552 and beyond counts as the mark and 551 does not.
            boolean isClicked = event.getX() >= getWidth() - getTotalPaddingRight();
            mOnClearClickListenr.onClearClick(isClicked);
        }
        return super.onTouchEvent(event);
    }

    public void setOnClearClickListenr(OnClearTextViewClickListenr listener) {
        mOnClearClickListenr = listener;
    }

    public interface OnClearTextViewClickListenr {
        /**
         * @param isClicked true 点在删除标记上，false 点在文字上
         */
        void onClearClick(boolean isClicked);
    }
}
