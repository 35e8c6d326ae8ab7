/*
 * Runs the first-launch guide: the user swipes pages in a GuideScollLayout while a row of dots
 * marks the current page. The layout reports each page change through OnViewChange, which moves
 * the dot and reveals the enter button on page index 2. Tapping that button sets "isFirstIn" to
 * false in the "first_pref" preferences, opens MainTabActivity and closes the guide.
 */
package com.quaritix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaritix.R;
import com.quaritix.view.GuideScollLayout;
import com.quaritix.view.OnViewChangeListerner;

/**
 * 初次运行引导页面
 * 
 */
public class GuideViewActivity extends Activity implements OnViewChangeListerner {
	/**
	 * 引导页
	 */
	private GuideScollLayout guideScollLayout;
	/**
	 * 引导圆点页
	 */
	private LinearLayout pointLLayout;
	/**
	 * 当前圆点
	 */
	private ImageView[] imags;
	/**
	 * 最后一位界面
	 */
	private ImageView startBtn;
	/**
	 * 当前位置
	 */
	private int currentItem;
	/**
	 * 总共多少个页面
	 */
	private int count;
	/**
	 * Holds the "isFirstIn" flag that setGuided clears.
	 */
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_view);
		initView();
	}

	private void initView() {
		guideScollLayout = (GuideScollLayout) findViewById(R.id.ScorllLlayout);
		pointLLayout = (LinearLayout) findViewById(R.id.llayout);
		startBtn = (ImageView) findViewById(R.id.enterAppbtn3);
		startBtn.setOnClickListener(onClick);
		// The page count comes from the scroll layout, so the dot layout needs at least as many
		// ImageView children; a missing child makes getChildAt return null and the loop throws.
		count = guideScollLayout.getChildCount();
		imags = new ImageView[count];
		// The button starts fully transparent; setcurrentPoint sets it to 255 when page 2 is
		// reached.
		startBtn.setImageAlpha(0);
		for (int i = 0; i < count; i++) {
			imags[i] = (ImageView) pointLLayout.getChildAt(i);
			// Enabled dots mark the other pages; the single disabled dot marks the current page.
			imags[i].setEnabled(true);
			imags[i].setTag(i);
		}
		currentItem = 0;
		imags[currentItem].setEnabled(false);
		guideScollLayout.SetOnViewChangeListener(this);
	}

	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);
	}

	private void setcurrentPoint(int position) {
		// Out-of-range or repeated positions are ignored, so the reveal animation does not replay
		// when the same page is reported twice.
		if (position < 0 || position > count - 1 || currentItem == position)
			return;
		imags[currentItem].setEnabled(true);
		imags[position].setEnabled(false);
		currentItem = position;

		Animation alphanim = new AlphaAnimation(0.1f, 1.0f);
		alphanim.setDuration(1000);
		// Grows from 10% to full size, pivoting on the horizontal centre and the top edge.
		Animation scakeanim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		scakeanim.setDuration(500);
		// Page index 2 is the page that reveals the enter button; it fades in as it grows, and it
		// is hidden again on the other pages.
		if (currentItem == 2) {
			startBtn.setVisibility(View.VISIBLE);
			startBtn.setImageAlpha(255);
			AnimationSet reveal = new AnimationSet(false);
			reveal.addAnimation(alphanim);
			reveal.addAnimation(scakeanim);
			startBtn.startAnimation(reveal);
		} else {
			startBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.enterAppbtn3:
				setGuided();
				goHome();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 设置已经引导过了，下次启动不用再次引导
	 */
	private void setGuided() {
		SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("isFirstIn", false);
		// commit stores the flag synchronously, before goHome starts the next activity.
		editor.commit();
	}

	/**
	 * 跳转到主页面
	 */
	private void goHome() {
		Intent intent = new Intent(GuideViewActivity.this, MainTabActivity.class);
		startActivity(intent);
		// Finishing removes the guide, so Back from the main screen does not return to it.
		finish();
	}
}
