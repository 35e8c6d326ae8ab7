/*
 * Bridges the Beidou BLE box and the app. Command methods forward requests to the shared
 * BDBLEHandler. The BDBLEListener callbacks it receives record the time of the latest box data in
 * MainApp, copy card, terminal and serial values into MainApp fields, and persist incoming or
 * acknowledged messages through UserMessageDao. They then notify every AgentListener in the static
 * agentListeners list. connectBle must run before any command, because each command dereferences
 * bdbleHandler, and disConnectBle sets it back to null. Incoming user messages also vibrate the
 * device and post a status-bar notification.
 */
package com.quaritix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Vibrator;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.constant.BoxDataType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.util.BoxMethod;
import com.valledex.ble.BDBLEHandler;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;
import com.valledex.listener.BDBLEListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BeidouHandler implements BDBLEListener {
	/**
	 * Lazily created singleton. connectBle passes this field, not this, as the BLE listener, so
	 * the handler should be obtained through getInstance before connecting.
	 */
	private static BeidouHandler beidouHandler;
	/**
	 * Shared, publicly mutable registry of UI observers. Every forwarding callback below iterates
	 * it in insertion order, so a listener added twice receives each event twice.
	 */
	public static List<AgentListener> agentListeners = new ArrayList<AgentListener>();
	/**
	 * Null until connectBle and again after disConnectBle. The command methods rely on it being
	 * set.
	 */
	public static BDBLEHandler bdbleHandler = null;

	public static BeidouHandler getInstance(){
		if(beidouHandler==null){
			beidouHandler = new BeidouHandler();
		}
		return beidouHandler;
	}

	public void connectBle(){
		bdbleHandler = new BDBLEHandler(MainApp.getInstance(), beidouHandler);
		// The device address comes from MainApp.bleaddress, and connectDevice is only attempted
		// when initialize reports success.
		if(bdbleHandler.initialize()) {
			bdbleHandler.connectDevice(MainApp.getInstance().bleaddress);
		}
	}

	//发送一个查询卡信息的指令
	public void checkCardInfo() {
		// Each command wraps its call, so a null handler or a library failure is reported to Bugly
		// and swallowed. The caller gets no signal that the request was not sent.
		try {
			bdbleHandler.checkCardInfo();
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}


	//发送一个查询定位上报参数的指令
	public void checkLocationUploadParams() {
		try {
			bdbleHandler.checkLocationUploadParams();
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}
	//查询终端信息
	public void checkZdxx(){
		try {
			bdbleHandler.checkCardZdxx();
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}
	public void disConnectBle(){
		// Guarded so a second call does nothing. The MainApp connection fields are reset
		// separately in onDisConnectBleSuccess.
		if(bdbleHandler!=null){
			bdbleHandler.disconnect();
			bdbleHandler=null;
		}
	}
	
	// 设置定位上报的参数，serverNumber服务器卡号，freq上报频度
	public void setLocationUploadParams(String serverNumber, String freq) {
		try {
			bdbleHandler.setLocationUploadParams(serverNumber, freq);
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}

	public void sendCardMessage(CardMessageDto cardMessageDto){
		try {
			bdbleHandler.sendCardMessage(cardMessageDto);
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}

	public void setUserId(String userId){
		try {
			bdbleHandler.setUserId(userId);
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}

	public void checkUserId(){
		try {
			bdbleHandler.checkUserIdParams();
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}

	@Override
    public void onBeidouCardMessageReceived(CardMessageDto cardMessageDto) {
		// The last-data timestamp is refreshed for every frame, including frames that are not user
		// messages.
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		BoxDataType boxDataType = BoxMethod.getInstance().getBoxDataType(cardMessageDto);
		//接收用户消息
		if(boxDataType==BoxDataType.USERMESSAGE) {
			UserMessage userMessage = null;
			// A parse failure is reported and leaves userMessage null, so a malformed frame is
			// neither saved nor forwarded.
			try {
				userMessage = BoxMethod.getInstance().castCardMessageDtoToUserMessage(cardMessageDto);
			} catch (Exception e) {
				CrashReport.postCatchedException(e);
			}
			if (userMessage != null) {
				// Order matters: flag the new message, persist it, alert the user, then notify
				// listeners. Listeners that reload from UserMessageDao therefore see the new row.
				MainApp.getInstance().setHasNewMessage(true);
				UserMessageDao.getInstance().saveUserMessage(userMessage);
				updateRecentChatTable(userMessage);
				for (AgentListener agentListener : agentListeners) {
					agentListener.onReceiveUserMessage(userMessage);
				}
			}
		}
    }

	@Override
	public void onBeidouCardInfoReceived(CardInfoDto cardInfoDto) {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		// Card values are cached on MainApp before listeners run.
		MainApp.getInstance().sendFreq = cardInfoDto.getSendFreq();
		MainApp.getInstance().userCardNumber = cardInfoDto.getCardNumber();
		MainApp.getInstance().cardType = cardInfoDto.getCardType();
		for (AgentListener agentListener : agentListeners) {
			agentListener.onReceiveBeidouCardInfo(cardInfoDto);
		}
	}

	@Override
	public void onBeidouCardZdxxReceived(CardZdxxDto cardZdxxDto) {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		// Each displayed signal is the larger value of one pair: bs1/bs2, bs3/bs4 or bs5/bs6. For
		// example, bs1=2 and bs2=4 give beidouSignal1=4.
		MainApp.getInstance().beidouSignal1 = cardZdxxDto.getCardGlzkDto().getBs1() > cardZdxxDto.getCardGlzkDto().getBs2() ? cardZdxxDto.getCardGlzkDto().getBs1() : cardZdxxDto.getCardGlzkDto().getBs2();
		MainApp.getInstance().beidouSignal2 = cardZdxxDto.getCardGlzkDto().getBs3() > cardZdxxDto.getCardGlzkDto().getBs4() ? cardZdxxDto.getCardGlzkDto().getBs3() : cardZdxxDto.getCardGlzkDto().getBs4();
		MainApp.getInstance().beidouSignal3 = cardZdxxDto.getCardGlzkDto().getBs5() > cardZdxxDto.getCardGlzkDto().getBs6() ? cardZdxxDto.getCardGlzkDto().getBs5() : cardZdxxDto.getCardGlzkDto().getBs6();
		MainApp.getInstance().kwh=cardZdxxDto.getkWh();
		for (AgentListener agentListener : agentListeners) {
			agentListener.onReceiveBeidouZdxx(cardZdxxDto);
		}
	}

	@Override
	public void onBeidouCardGlzkReceived(CardGlzkDto cardGlzkDto) {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
	}

	/**
	 * Callbacks with empty bodies are ignored entirely. They neither refresh
	 * lastBeidouDataUpdateTime nor reach any AgentListener.
	 */
	@Override
	public void onBeidouSOSReceived(String serverCardNumber, String freq) {

	}

	@Override
	public void onBeidouLocationReceived(String serverCardNumber, String freq) {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		for (AgentListener agentListener : agentListeners) {
			agentListener.onBeidouLocationReceived(serverCardNumber, freq);
		}
	}

	@Override
	public void onBeidouLzReceived(String content) {

	}

	@Override
	public void onBeidouOpenSosReceived(boolean result) {

	}

	@Override
	public void onBeidouCloseReceived(boolean result) {

	}

	@Override
	public void onBeidouVersionReceived(String version) {

	}

	@Override
	public void onBeidouBleSetResultReceived(boolean success) {

	}

	@Override
	public void onBeidouUserIdReceived(String userId) {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		// The id the box reports becomes boxSerialNumber, which BoxMethod writes as the 5-byte
		// number in every outgoing frame.
		MainApp.getInstance().boxSerialNumber = userId;
		for (AgentListener agentListener : agentListeners) {
			agentListener.onReceiveBeidouUserId(userId);
		}
	}

	@Override
	public void onBeidouCardLocationReceived(CardLocationDto cardLocationDto) {
	}

	@Override
	public void onBeidouFkxxReceived(CardFkxxDto dto) {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		// The feedback is mapped onto the most recently sent stored message. Listeners hear about
		// feedback only when such a message exists.
		UserMessage userMessage = BoxMethod.getInstance().castCardFkxxDtoToReceiptToMappingUserMessage(dto);
		if(userMessage!=null) {
			UserMessageDao.getInstance().updateUserMessage(userMessage);
			for (AgentListener agentListener : agentListeners) {	
				agentListener.onReceiveBeidouFkxx(dto);
			}
        }
	}

	@Override
	public void onConnectBleSuccess() {
		MainApp.getInstance().lastBeidouDataUpdateTime=Calendar.getInstance();
		// MainApp's heartbeat is started before listeners learn of the connection.
		MainApp.getInstance().startHeartBeat();
		for (AgentListener agentListener : agentListeners) {	
			agentListener.onBeidouConnectSuccess();
		}
	}

	@Override
	public void onDisConnectBleSuccess() {
		// Clears connection status, identifiers and signal levels so no stale box data remains.
		// sendFreq, cardType and kwh keep their last values.
		MainApp.getInstance().sentWaitSec = 0;
		MainApp.getInstance().isBeidouConnectNormal = false;
		MainApp.getInstance().boxSerialNumber = null;
		MainApp.getInstance().userCardNumber = null;
		MainApp.getInstance().beidouSignal1 = 0;
		MainApp.getInstance().beidouSignal2 = 0;
		MainApp.getInstance().beidouSignal3 = 0;
		for (AgentListener agentListener : agentListeners) {	
			agentListener.onBeidouDisconnectSuccess();
		}
	}

	@Override
	public void onBeidouErrorReceived(String type, String message) {
	}

	@Override
	public void onBeidouCwxxReceived(String cwxx) {
	}

	@SuppressLint("NewApi")
	public void addBarInform(String title,String text){
		// NEW_TASK is needed to start an activity from the application context, and SINGLE_TOP
		// reuses an instance already on top. The extra marks the launch as coming from a
		// notification.
		Intent intent = new Intent(MainApp.getInstance(), MainTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fromNotification",true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(MainApp.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = null;
        // Builder path for API 14 and up. The else branch builds the alert through the older
        // Notification constructor and fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notification = new Notification.Builder(MainApp.getInstance())
                    .setAutoCancel(true)
                    .setTicker(title + ":" + text)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(MainApp.getInstance().getResources(), R.drawable.logo))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else{
        	notification = new Notification(R.drawable.logo, title +":" + text, System.currentTimeMillis());
            notification.setLatestEventInfo(MainApp.getInstance(), title, text, pendingIntent);
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        NotificationManager notificationManager = (NotificationManager) MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 100 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(100, notification);
	}
	
	private void updateRecentChatTable(UserMessage msg){
		Vibrator vibrator = (Vibrator) MainApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
 		// Pattern: wait 100 ms, then vibrate 400 ms. Repeat index -1 plays it once.
 		long[] pattern = {100, 400};  
 		vibrator.vibrate(pattern,-1);
 		addBarInform(msg.getFromName(), msg.getContent());
	}  
}
