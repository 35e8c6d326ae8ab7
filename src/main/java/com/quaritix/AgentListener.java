/*
 * Callbacks through which received user messages, Beidou box data (user id, fkxx, zdxx, card info,
 * location), box connect and disconnect events and app update notices reach a listener.
 */
package com.quaritix;

import com.quaritix.entity.UserMessage;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;

public interface AgentListener {
    void onReceiveUserMessage(UserMessage userMessage);

    void onReceiveBeidouUserId(String userId);

    void onReceiveBeidouFkxx(CardFkxxDto cardFkxxDto);

    void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto);

    void onReceiveBeidouCardInfo(CardInfoDto cardInfoDto);

    void onBeidouConnectSuccess();

    void onBeidouDisconnectSuccess();

    void onBeidouLocationReceived(String serverCardNumber, String freq);

    void onAppUpdate();
}
