package com.calvovo.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.calvovo.common.utils.CompatibleUtils;

/**
 * An EditText with a delete icon at its right end while it holds text.<br>
 * A tap on the icon clears the text.
 */
@SuppressLint("AppCompatCustomView")
public class InputText extends EditText {
	
	Drawable mDeleteIcon = null;
	
	public InputText(Context context) {
		super(context);
	}
	
	public InputText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InputText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * The delete icon's drawable resource, 0 for none.
	 */
	public void setDeleteIcon(int resId) {
		mDeleteIcon = (resId != 0) ? CompatibleUtils.getDrawable(getContext(), resId) : null;
		if (mDeleteIcon != null) {
			int w = mDeleteIcon.getIntrinsicWidth();
			int h = mDeleteIcon.getIntrinsicHeight();
			if (w <= 0 || h <= 0) {
				w = h = getLineHeight();
			}
			mDeleteIcon.setBounds(0, 0, w, h);
		}
		updateDeleteIcon();
	}
	
	void updateDeleteIcon() {
		Drawable[] drawables = getCompoundDrawables();
		Drawable right = (mDeleteIcon != null && length() > 0) ? mDeleteIcon : null;
		if (drawables[2] != right) {
			setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateDeleteIcon();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDeleteIcon != null && getCompoundDrawables()[2] == mDeleteIcon) {
			int left = getWidth() - getPaddingRight() - mDeleteIcon.getBounds().width();
			if (event.getX() >= left) {
				// The icon consumes the touch; the text is cleared when the finger is lifted.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText("");
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
