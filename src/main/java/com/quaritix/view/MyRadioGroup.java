package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A LinearLayout that keeps at most one RadioButton checked among all RadioButtons inside it, at
 * any depth of its child layouts (RadioGroup only handles direct children). The buttons are hooked
 * when added to this group, so a button added later to a nested layout is not tracked.
 */
public class MyRadioGroup extends LinearLayout {

	private int mCheckedId = View.NO_ID;
	private boolean mProtectFromCheckedChange;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ignores the changes this group makes itself when unchecking the previous button.
			if (mProtectFromCheckedChange) {
				return;
			}
			int id = buttonView.getId();
			if (isChecked) {
				uncheckOthers(id);
				setCheckedId(id);
			} else if (id == mCheckedId) {
				setCheckedId(View.NO_ID);
			}
		}
	};

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		hookButtons(child);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			hookButtons(getChildAt(i));
		}
	}

	/**
	 * Listens to every RadioButton in the view's tree. A button already checked becomes the group's
	 * choice, without a callback.
	 */
	private void hookButtons(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			if (button.getId() == View.NO_ID) {
				button.setId(View.generateViewId());
			}
			button.setOnCheckedChangeListener(mChildListener);
			if (button.isChecked()) {
				uncheckOthers(button.getId());
				mCheckedId = button.getId();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				hookButtons(group.getChildAt(i));
			}
		}
	}

	private void uncheckOthers(int id) {
		if (mCheckedId != View.NO_ID && mCheckedId != id) {
			View previous = findViewById(mCheckedId);
			if (previous instanceof RadioButton) {
				mProtectFromCheckedChange = true;
				((RadioButton) previous).setChecked(false);
				mProtectFromCheckedChange = false;
			}
		}
	}

	private void setCheckedId(int id) {
		mCheckedId = id;
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, id);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	public interface OnCheckedChangeListener {
		/**
		 * @param checkedId the id of the newly checked RadioButton, or View.NO_ID (-1) when none is
		 *            checked any more.
		 */
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}
}
