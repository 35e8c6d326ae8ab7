/*
 * All methods but onAppUpdate are invoked by BeidouHandler on every listener in its agentListeners
 * list. Each call comes after the handler has updated the matching MainApp fields or stored
 * message, so listeners can read either the argument or MainApp.
 */
package com.quaritix.service;

import com.quaritix.entity.UserMessage;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;

public interface AgentListener {
	//接收到北斗消息
	void onReceiveUserMessage(UserMessage userMessage);
	//接收到北斗终端回复的用户id
	void onReceiveBeidouUserId(String userId);
	//接收到反馈信息
	void onReceiveBeidouFkxx(CardFkxxDto dto);
	//接收到卡信息
	void onReceiveBeidouCardInfo(CardInfoDto cardInfoDto);
	//接收到终端信息
	void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto);
	//连接北斗盒子后回调
	void onBeidouConnectSuccess();
	//断开北斗盒子后回调
	void onBeidouDisconnectSuccess();
	//接收到定位上报参数
	void onBeidouLocationReceived(String serverCardNumber, String freq);

	//接收到升级app的消息，需要去升级
	void onAppUpdate();
}
