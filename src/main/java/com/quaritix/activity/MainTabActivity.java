/*
 * Hosts a three-page ViewPager (message, home, settings) driven by a RadioGroup, plus an
 * unread-message dot, a GPS prompt and a back-press chain. Checking a radio button moves the
 * pager, and the pager's onPageSelected then sets which button is checked and its text colour, so
 * the tab bar and the pager stay in step in both directions. onClick recolours the buttons as soon
 * as they are tapped. Back presses go first to the fragment registered through
 * setSelectedFragment, then to the fragment back stack, and finally to an exit dialog. The order
 * of setup in initViews matters because the adapter reads the fragment list built during view
 * setup.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.entity.UserMessage;
import com.quaritix.fragment.BackHandledInterface;
import com.quaritix.fragment.BaseFragment;
import com.quaritix.fragment.HomeFragment;
import com.quaritix.fragment.MessageFragment;
import com.quaritix.fragment.SettingFragment;

import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends BaseActivity implements BackHandledInterface,View.OnClickListener{

	/**
	 * The position of each fragment in this list is its page index (0 message, 1 home, 2
	 * settings), and both page listeners hard-code these indices, so reordering the list means
	 * changing them too.
	 */
	private List<Fragment> fragemtsList;  
	private ViewPager mainTabViewPager;  
	private RadioButton radioButtonMessage,radioButtonHome,radioButtonSetting;  
	private RadioGroup radioGroup; 
	/**
	 * Set to the position of each page selected after the pager listener is attached.
	 */
	private int currentIndex;
	private ImageView unReadImageView;
	private boolean hadIntercept;

	/**
	 * The fragment that gets the first chance at a back press; it stays null until a fragment
	 * registers itself through setSelectedFragment.
	 */
	private BaseFragment mBackHandedFragment;
	
	/**
	 * Name of the preference file read by GPSinitViews; its key "isFirstInStep" defaults to true
	 * when missing, so the GPS prompt stays off until something stores false there.
	 */
	private final static String SHAREDPREFERENCES_GUIDESTEP = "guide_step";
	private boolean isFirstInStep = false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main_tab;
	}

	@Override
	protected void initViews() {
		// Runs after initViewPager, so the GPS dialog opens over a page layout that is already
		// built.
		initViewPager();
		GPSinitViews();
	}

	@Override
	protected void initDatas() {
		MainApp.getInstance().updateApp(this);
		MainApp.getInstance().getDb();
		MainApp.getInstance().updateApp(this);
	}

	@Override
	protected void showContent() {
		// The unread dot is refreshed when content is shown and again on each received user
		// message (below).
		refreshUnreadStatus();  
	}
	
	@Override
	public void onReceiveUserMessage(UserMessage userMessage) {
		refreshUnreadStatus();  
	}
	
	/**
	 * Reads the new-message flag from MainApp on each call and does not clear it, so repeated
	 * calls while the flag stays true show the dot and the toast again.
	 */
	public void refreshUnreadStatus(){
		
		if (MainApp.getInstance().isHasNewMessage()) {
			unReadImageView.setVisibility(View.VISIBLE);
			MainApp.getInstance().showMsg("有新消息");
		} else {
			unReadImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void showMsg(final String text) {
		// Posting to the UI thread lets this be called from background threads, for example while
		// a message is being received.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	private void TabFragmentinitViews() {

		unReadImageView = (ImageView) findViewById(R.id.maintab_imageview_unread);
		
		fragemtsList = new ArrayList<Fragment>(); 
		fragemtsList.add(new MessageFragment());
		fragemtsList.add(new HomeFragment());
		fragemtsList.add(new SettingFragment());

		radioGroup = (RadioGroup) findViewById(R.id.maintab_radiogroup_id);
		radioButtonMessage = (RadioButton) findViewById(R.id.maintab_radiobutton_title_message);
		radioButtonMessage.setOnClickListener(this);
		radioButtonHome = (RadioButton) findViewById(R.id.maintab_radiobutton_title_home);
		radioButtonHome.setOnClickListener(this);
		radioButtonSetting = (RadioButton) findViewById(R.id.maintab_radiobutton_title_setting);
		radioButtonSetting.setOnClickListener(this);
		// Only moves the pager; the checked states and colours are then applied by onPageSelected.
		// For example, checking the settings button calls setCurrentItem(2), which runs case 2.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
			@Override  
			public void onCheckedChanged(RadioGroup group, int checkedId) {  

				if (checkedId == radioButtonMessage.getId()) {  
					mainTabViewPager.setCurrentItem(0);  
				} else if (checkedId == radioButtonHome.getId()) {  
					mainTabViewPager.setCurrentItem(1);  
				}else if (checkedId == radioButtonSetting.getId()) {  
					mainTabViewPager.setCurrentItem(2);  
				}
			}

		});




	}


	private void initViewPager() {

		mainTabViewPager = (ViewPager) findViewById(R.id.maintab_viewpager);

		// Must run before setAdapter below, because MyViewPagerAdapter reads fragemtsList for its
		// count and items.
		TabFragmentinitViews();

		mainTabViewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));  
		// The page listener is attached only after this call, so the initial home page does not
		// run onPageSelected; the starting checked state comes from the layout.
		mainTabViewPager.setCurrentItem(1);  
		// With three pages, a limit of 2 keeps every fragment alive from any position, for example
		// both neighbours of page 1, or pages 1 and 2 seen from page 0.
		mainTabViewPager.setOffscreenPageLimit(2);
		mainTabViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {

				// Each case checks one button and gives it white text, and turns the other two off
				// with back_font text, so swipes and taps end in the same tab-bar state.
				switch (position) {
				case 0:  
					radioButtonMessage.setChecked(true);  
					radioButtonHome.setChecked(false); 
					radioButtonSetting.setChecked(false);
					
					radioButtonMessage.setTextColor(getResources().getColor(R.color.white));
					radioButtonHome.setTextColor(getResources().getColor(R.color.back_font));
					radioButtonSetting.setTextColor(getResources().getColor(R.color.back_font));
					break;  
				case 1:  
					radioButtonMessage.setChecked(false);  
					radioButtonHome.setChecked(true); 
					radioButtonSetting.setChecked(false);
					
					radioButtonMessage.setTextColor(getResources().getColor(R.color.back_font));
					radioButtonHome.setTextColor(getResources().getColor(R.color.white));
					radioButtonSetting.setTextColor(getResources().getColor(R.color.back_font));
					
					// Opening the home page hides the unread dot, even though the new-message flag
					// in MainApp is left unchanged.
					unReadImageView.setVisibility(View.GONE);
					
					break;  
				case 2:  
					radioButtonMessage.setChecked(false);  
					radioButtonHome.setChecked(false); 
					radioButtonSetting.setChecked(true);
					
					radioButtonMessage.setTextColor(getResources().getColor(R.color.back_font));
					radioButtonHome.setTextColor(getResources().getColor(R.color.back_font));
					radioButtonSetting.setTextColor(getResources().getColor(R.color.white));
					break;  

				default:  
					break;  
				}  

				currentIndex = position;  

			}  

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}  

			public void onPageScrollStateChanged(int state) {}  

		});  
	}


	private void GPSinitViews(){
		isFirstInStep = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_GUIDESTEP, Context.MODE_PRIVATE).getBoolean("isFirstInStep", true);
		// Prompts only when the stored flag is false, which means never on a first run where the
		// key is missing.
		if(!isFirstInStep){
			openGPSSetting();
		}
	}
	private void openGPSSetting()  
	{  
		LocationManager alm = (LocationManager)this.getSystemService( Context.LOCATION_SERVICE );  
		// When the GPS provider is already enabled, nothing happens.
		if ( alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
		{  

		}else{
			new AlertDialog.Builder(this).setMessage("检测到GPS未开启，建议打开，以获取位置信息").setPositiveButton("打开", 
					new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent,0);
						}

					}).setNegativeButton("取消",null).show();  
		}
	}  

	
	@Override
	public void setSelectedFragment(BaseFragment selectedFragment) {
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// The fragment handles the press when it returns true; otherwise the fragment back stack
		// is popped, and the exit dialog is shown only when that stack is empty.
		if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				creatExitDialog();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}
	
	private void creatExitDialog(){

		new AlertDialog.Builder(getActivity()).setMessage("确定退出?").setPositiveButton("确定", 
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// System.exit ends the whole process at once instead of finishing this
						// activity.
						System.exit(0);
					}

				}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * Serves the fragments in fragemtsList by position, so getCount is 3 as the list is built
	 * here.
	 */
	public class MyViewPagerAdapter extends FragmentPagerAdapter{  

		public MyViewPagerAdapter(FragmentManager fm) {  
			super(fm);  
		}  

		@Override  
		public Fragment getItem(int position) {  
			return fragemtsList.get(position);  
		}  

		@Override  
		public int getCount() {  
			return fragemtsList.size();  
		}  
	}  

	@Override
	public void onClick(View v) {
		// Only sets text colours; the checked state and the page change come from the RadioGroup
		// listener and onPageSelected.
		switch (v.getId()) {
		case R.id.maintab_radiobutton_title_message:
			radioButtonMessage.setTextColor(getResources().getColor(R.color.white));
			radioButtonHome.setTextColor(getResources().getColor(R.color.back_font));
			radioButtonSetting.setTextColor(getResources().getColor(R.color.back_font));
			break;
		case R.id.maintab_radiobutton_title_home:
			radioButtonMessage.setTextColor(getResources().getColor(R.color.back_font));
			radioButtonHome.setTextColor(getResources().getColor(R.color.white));
			radioButtonSetting.setTextColor(getResources().getColor(R.color.back_font));
			break;
		case R.id.maintab_radiobutton_title_setting:
			radioButtonMessage.setTextColor(getResources().getColor(R.color.back_font));
			radioButtonHome.setTextColor(getResources().getColor(R.color.back_font));
			radioButtonSetting.setTextColor(getResources().getColor(R.color.white));
			break;
		default:
			break;
		}
	}



}
