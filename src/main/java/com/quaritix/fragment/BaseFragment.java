/*
 * Gives fragments the same registration with BeidouHandler.agentListeners that activities have,
 * and an empty default for every callback. onCreateView must run before rootView is used, and the
 * hosting activity must implement BackHandledInterface.
 */
package com.quaritix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaritix.MainApp;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;

/**
 * The fragment counterpart of BaseActivity. Subclasses supply the layout and the init hooks:
 * onCreateView inflates getLayoutId() into rootView, then runs InitViews and InitDatas;
 * showContent runs on every onStart. Beidou callbacks reach the fragment only between onResume
 * and onPause.
 */
public abstract class BaseFragment extends Fragment implements AgentListener {

	protected View rootView;
	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the
	 * fragment, normally the main one.
	 */
	protected Handler delayHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		InitViews();
		InitDatas();
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The hosting activity sends back presses to the fragment registered here.
		((BackHandledInterface) getActivity()).setSelectedFragment(this);
		// Runs on every start, so content is refreshed each time the fragment returns, not only
		// when it is created.
		showContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause. A fragment that is not resumed misses every
		// callback, including MainApp's timeout feedback and update notice.
		BeidouHandler.agentListeners.add(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BeidouHandler.agentListeners.remove(this);
	}

	protected abstract int getLayoutId();

	protected abstract void InitViews();

	protected abstract void InitDatas();

	public abstract void showContent();

	/**
	 * Returns true when the fragment consumed the back press.
	 */
	public abstract boolean onBackPressed();

	/**
	 * The empty defaults let subclasses override only the callbacks they use.
	 */
	@Override
	public void onReceiveUserMessage(UserMessage userMessage) {
	}

	@Override
	public void onReceiveBeidouUserId(String userId) {
	}

	@Override
	public void onReceiveBeidouFkxx(CardFkxxDto dto) {
	}

	@Override
	public void onReceiveBeidouCardInfo(CardInfoDto cardInfoDto) {
	}

	@Override
	public void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto) {
	}

	@Override
	public void onBeidouLocationReceived(String serverCardNumber, String freq) {
	}

	@Override
	public void onAppUpdate() {
	}

	/**
	 * Like BaseActivity, but without its toast: the hosting activity (a BaseActivity) already
	 * shows it.
	 */
	@Override
	public void onBeidouConnectSuccess() {
		// Stops MainApp's reconnect retries; the heartbeat keeps watching the link by itself.
		MainApp.getInstance().isRepeatConnecting = false;
	}

	/**
	 * Nothing: the hosting activity (a BaseActivity), registered before its fragments, shows the
	 * message and starts the reconnect.
	 */
	@Override
	public void onBeidouDisconnectSuccess() {
	}
}
