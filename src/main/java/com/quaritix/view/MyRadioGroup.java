/*
 * Keeps one RadioButton checked across nested layouts by attaching one shared listener to every
 * RadioButton in the inflated tree. onFinishInflate walks the tree once through hookButtons. After
 * that, each check reaches mChildListener, which unchecks the button whose id is in mCheckedId,
 * records the new id and passes it to the group's own listener. mCheckedId is the only shared
 * state. Buttons need ids, because the previous button is found again through findViewById.
 */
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
 * any depth of its child layouts (RadioGroup only handles direct children). The buttons inflated
 * with it are tracked.
 */
public class MyRadioGroup extends LinearLayout {

	/**
	 * NO_ID until the first check; after that, the id of the button checked last.
	 */
	private int mCheckedId = View.NO_ID;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a check is news; the unchecks are the group's own, of the previous button.
			if (!isChecked) {
				return;
			}
			// Unchecking the previous button calls this listener again with isChecked false, which
			// returns at once, so mCheckedId still holds the old id during that nested call.
			if (mCheckedId != View.NO_ID) {
				((RadioButton) findViewById(mCheckedId)).setChecked(false);
			}
			mCheckedId = buttonView.getId();
			// The group listener runs only after mCheckedId already holds the new id.
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, mCheckedId);
			}
		}
	};

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once, after the XML children exist; buttons added to the tree later get no
		// listener.
		hookButtons(this);
	}

	/**
	 * Listens to every RadioButton in the view's tree.
	 */
	private void hookButtons(View view) {
		if (view instanceof RadioButton) {
			((RadioButton) view).setOnCheckedChangeListener(mChildListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				hookButtons(group.getChildAt(i));
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	public interface OnCheckedChangeListener {
		/**
		 * @param checkedId the id of the newly checked RadioButton.
		 */
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}
}
