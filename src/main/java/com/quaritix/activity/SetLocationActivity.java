/*
 * Lets the user choose one of five freq values with radio buttons and sends it through
 * BeidouHandler.setLocationUploadParams while a progress dialog is shown. The starting choice
 * comes from the "freq" intent extra. Success arrives through the onBeidouLocationReceived
 * callback, which sets isSetLocationSuccess. A runnable posted to delayHandler for each save
 * reports failure if that flag is still false when it runs.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.quaritix.R;
import com.quaritix.service.BeidouHandler;

public class SetLocationActivity extends BaseActivity implements View.OnClickListener {
	private RadioButton freq0RadioButton,freq120RadioButton,freq300RadioButton,freq600RadioButton,freq900RadioButton;
	/**
	 * Written by onClick (reset) and by onBeidouLocationReceived (confirmation), and read by the
	 * delayed timeout runnable.
	 */
	private boolean isSetLocationSuccess;
	private AlertDialog dlg;
	
	@Override
	protected void initViews() {
		freq0RadioButton = (RadioButton) findViewById(R.id.setlocation_button_0);
		freq120RadioButton = (RadioButton) findViewById(R.id.setlocation_button_120);
		freq300RadioButton = (RadioButton) findViewById(R.id.setlocation_button_300);
		freq600RadioButton = (RadioButton) findViewById(R.id.setlocation_button_600);
		freq900RadioButton = (RadioButton) findViewById(R.id.setlocation_button_900);

		findViewById(R.id.setlocation_button_save).setOnClickListener(this);
		
		dlg = new AlertDialog.Builder(getActivity())
        .setTitle("正在保存")
        .setView(new ProgressBar(getActivity()))
        .create();
		
	}
	@Override
	protected void initDatas() {
		// The extra is compared exactly with "0", "120", "300", "600" and "900"; any other value
		// leaves the buttons as the layout sets them.
		String freq = getIntent().getStringExtra("freq");
		if(freq.equals("0")){
			freq0RadioButton.setChecked(true);
			freq120RadioButton.setChecked(false);
			freq300RadioButton.setChecked(false);
			freq600RadioButton.setChecked(false);
			freq900RadioButton.setChecked(false);
		}
		if(freq.equals("120")){
			freq0RadioButton.setChecked(false);
			freq120RadioButton.setChecked(true);
			freq300RadioButton.setChecked(false);
			freq600RadioButton.setChecked(false);
			freq900RadioButton.setChecked(false);
		}
		if(freq.equals("300")){
			freq0RadioButton.setChecked(false);
			freq120RadioButton.setChecked(false);
			freq300RadioButton.setChecked(true);
			freq600RadioButton.setChecked(false);
			freq900RadioButton.setChecked(false);
		}
		if(freq.equals("600")){
			freq0RadioButton.setChecked(false);
			freq120RadioButton.setChecked(false);
			freq300RadioButton.setChecked(false);
			freq600RadioButton.setChecked(true);
			freq900RadioButton.setChecked(false);
		} 
		if(freq.equals("900")){
			freq0RadioButton.setChecked(false);
			freq120RadioButton.setChecked(false);
			freq300RadioButton.setChecked(false);
			freq600RadioButton.setChecked(false);
			freq900RadioButton.setChecked(true);
		}
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_setlocation;
	}
	@Override
	protected void showContent() {
		
	}
	
	@Override
	public void onBeidouLocationReceived(String serverNumber, String freq) {
		// Any non-null freq counts as confirmation, whatever its value; a null freq shows a read
		// error and leaves the dialog open until the timeout runnable closes it.
		if(freq!=null){
			isSetLocationSuccess = true;
			dlg.cancel();
			showMsg("设置成功");
		}else{
			showMsg("读取时发生错误，请重试");
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setlocation_button_save:
			dlg.show();
			
			String freq = null;

			// The first checked button in this order decides the value; with none checked, the
			// dialog is closed and nothing is sent.
			if(freq0RadioButton.isChecked()){
				freq = "0";
			}else if(freq120RadioButton.isChecked()){
				freq = "120";
			}else if(freq300RadioButton.isChecked()){
				freq = "300";
			}else if(freq600RadioButton.isChecked()){
				freq = "600";
			}else if(freq900RadioButton.isChecked()){
				freq = "900";
			}else{
				showMsg("请选择打点周期");
				dlg.cancel();
				return;
			}
			
			// Reset before each save, so an earlier confirmed save cannot hide a timeout on this one.
			isSetLocationSuccess = false;
			// "306329" is passed unchanged as the first argument, next to the chosen freq.
			BeidouHandler.getInstance().setLocationUploadParams("306329", freq);

			// report failure if the box has not confirmed the setting within 5 seconds
			delayHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// A confirmation that arrives after this check still shows the success
					// message, because onBeidouLocationReceived does not look at the timeout.
					if(!isSetLocationSuccess){
						showMsg("设置打点参数失败，请确认是否已连接北斗盒子");
						dlg.cancel();
					}
				}
			}, 5000);
			
			// Each tap on save posts its own timeout runnable, so quick repeated saves each run
			// their own check.
			break;
		}
	}

}
