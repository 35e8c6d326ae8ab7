/*
 * Shows a full-screen guide overlay that walks the user through pairs of images, choosing its path
 * from a stored flag. The constructor reads "isFirstStep" from the "first_step" preferences, which
 * defaults to true. On that first run only the step-1 pair is wired; otherwise steps 2 to 6 are
 * wired and step 2 is shown. onClick advances one pair at a time by hiding the current pair and
 * revealing the next. Step 1 ends by clearing "isFirstStep" and calling the fragment, and step 6
 * ends by clearing "isFirstInStep" in the "guide_step" preferences.
 */
package com.quaritix.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.fragment.HomeFragment;

@SuppressWarnings("deprecation")
public class GuideStpePopuWinodow extends PopupWindow implements
		View.OnClickListener {

	/**
	 * Name of the preferences file that receives the flag written when the last step is closed.
	 */
	private static final String SHAREDPREFERENCES_GUIDESTEP = "guide_step";
	/**
	 * Name of the preferences file whose "isFirstStep" flag selects which half of the guide this
	 * popup shows.
	 */
	private static final String SHAREDPREFERENCES_FIRSTSTEP = "first_step";
	/**
	 * May be null; setGuidStepLink checks it before calling.
	 */
	private HomeFragment homeFragment;
	/**
	 * Read once in the constructor, so later preference changes do not alter a popup that is
	 * already built.
	 */
	private boolean isFirstStep = false;

	private View mMenuView;
	/**
	 * Each step is a pair of an image and its acknowledge image, and a click on either one of a
	 * pair does the same thing. In first-step mode the step 2 to 6 fields stay null.
	 */
	private ImageView imageViewStep1, imageViewIKnow1, imageViewStep2,
			imageViewIKnow2, imageViewStep3, imageViewIKnow3, imageViewStep4,
			imageViewIKnow4, imageViewStep5, imageViewIKnow5, imageViewStep6,
			imageViewIKnow6;

	public GuideStpePopuWinodow(Activity context, HomeFragment homeFragment,
			View.OnClickListener itemOnClick) {
		super(context);

		this.homeFragment = homeFragment;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_guide_step_panel,
				null);

		// Defaults to true, so when no value is stored yet the guide starts with step 1.
		isFirstStep = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_FIRSTSTEP,
						Context.MODE_PRIVATE)
				.getBoolean("isFirstStep", true);

		// Only views that have this class as their listener can reach onClick, so in this branch
		// only the step-1 cases can fire and the null step 2 to 6 fields are never touched.
		if (isFirstStep) {

			imageViewStep1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step1);
			imageViewIKnow1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow1);

			imageViewStep1.setOnClickListener(this);
			imageViewIKnow1.setOnClickListener(this);
		} else {
			imageViewStep1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step1);
			imageViewIKnow1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow1);
			imageViewStep2 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step2);
			imageViewIKnow2 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow2);
			imageViewStep3 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step3);
			imageViewIKnow3 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow3);
			imageViewStep4 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step4);
			imageViewIKnow4 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow4);
			imageViewStep5 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step5);
			imageViewIKnow5 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow5);
			imageViewStep6 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step6);
			imageViewIKnow6 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow6);

			imageViewStep2.setOnClickListener(this);
			imageViewIKnow2.setOnClickListener(this);
			imageViewStep3.setOnClickListener(this);
			imageViewIKnow3.setOnClickListener(this);
			imageViewStep4.setOnClickListener(this);
			imageViewIKnow4.setOnClickListener(this);
			imageViewStep5.setOnClickListener(this);
			imageViewIKnow5.setOnClickListener(this);
			imageViewStep6.setOnClickListener(this);
			imageViewIKnow6.setOnClickListener(this);

			// Step 1 is hidden and disabled so that later runs open directly on step 2. The
			// visibility of steps 3 to 6 before their turn comes from the layout.
			imageViewStep2.setVisibility(View.VISIBLE);
			imageViewIKnow2.setVisibility(View.VISIBLE);
			imageViewStep1.setVisibility(View.GONE);
			imageViewStep1.setEnabled(false);
			imageViewIKnow1.setVisibility(View.GONE);
			imageViewIKnow1.setEnabled(false);
		}

		this.setContentView(mMenuView);
		// The popup fills the whole window, so there is no outside area to touch, and the overlay
		// covers the screen until a step closes it.
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		// Focusable so the popup receives key input while it is shown.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.PopupGuideAnimation);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setOutsideTouchable(false);
		this.setBackgroundDrawable(dw);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guidestep_imageview_iknow1:
		case R.id.guidestep_imageview_step1:

			imageViewStep1.setVisibility(View.GONE);
			imageViewStep1.setEnabled(false);
			imageViewIKnow1.setVisibility(View.GONE);
			imageViewIKnow1.setEnabled(false);

			// Writes the flag before closing, so the next constructor call takes the else branch
			// and starts at step 2.
			setGuidStepLink();

			this.dismiss();
			break;

		// Steps 2 to 5 only swap pairs and never touch preferences. Closing midway leaves the
		// stored flags unchanged, so the next showing restarts at step 2.
		case R.id.guidestep_imageview_iknow2:
		case R.id.guidestep_imageview_step2:
			imageViewStep2.setVisibility(View.GONE);
			imageViewStep2.setEnabled(false);
			imageViewIKnow2.setVisibility(View.GONE);
			imageViewIKnow2.setEnabled(false);
			imageViewStep3.setVisibility(View.VISIBLE);
			imageViewIKnow3.setVisibility(View.VISIBLE);
			break;

		case R.id.guidestep_imageview_iknow3:
		case R.id.guidestep_imageview_step3:
			imageViewStep3.setVisibility(View.GONE);
			imageViewStep3.setEnabled(false);
			imageViewIKnow3.setVisibility(View.GONE);
			imageViewIKnow3.setEnabled(false);
			imageViewStep4.setVisibility(View.VISIBLE);
			imageViewIKnow4.setVisibility(View.VISIBLE);
			break;

		case R.id.guidestep_imageview_iknow4:
		case R.id.guidestep_imageview_step4:
			imageViewStep4.setVisibility(View.GONE);
			imageViewStep4.setEnabled(false);
			imageViewIKnow4.setVisibility(View.GONE);
			imageViewIKnow4.setEnabled(false);
			imageViewStep5.setVisibility(View.VISIBLE);
			imageViewIKnow5.setVisibility(View.VISIBLE);
			break;

		case R.id.guidestep_imageview_iknow5:
		case R.id.guidestep_imageview_step5:
			imageViewStep5.setVisibility(View.GONE);
			imageViewStep5.setEnabled(false);
			imageViewIKnow5.setVisibility(View.GONE);
			imageViewIKnow5.setEnabled(false);
			imageViewStep6.setVisibility(View.VISIBLE);
			imageViewIKnow6.setVisibility(View.VISIBLE);
			break;

		// Final step: stores the completion flag and closes the popup.
		case R.id.guidestep_imageview_step6:
		case R.id.guidestep_imageview_iknow6:
			setGuidStepFinish();
			this.dismiss();
			break;

		default:
			break;
		}

	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Writes "isFirstInStep" as false in the "guide_step" file; this class never reads that flag
	 * back. commit() writes synchronously, and its boolean result is ignored.
	 */
	private void setGuidStepFinish() {
		SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_GUIDESTEP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("isFirstInStep", false);
		editor.commit();
	}

	/**
	 * Clears the first-step flag so later popups skip step 1, then calls setNull on the fragment
	 * when one was given.
	 */
	private void setGuidStepLink() {
		SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_FIRSTSTEP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("isFirstStep", false);
		editor.commit();

		if (homeFragment != null) homeFragment.setNull();
	}
}
