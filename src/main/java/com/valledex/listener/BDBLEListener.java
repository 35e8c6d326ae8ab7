package com.valledex.listener;

import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;

/**
 * 北斗模块数据回调接口
 */
public interface  BDBLEListener {
    /**
     * 蓝牙连接成功
     * */
    void onConnectBleSuccess();

    /**
     * 蓝牙断开连接
     * */
    void onDisConnectBleSuccess();

    /**
     * 设置蓝牙回调结果
     * @param setResult true/false
     * */
    void  onBeidouBleSetResultReceived(boolean setResult);

    /**
     * 闭合开合 true：闭合 false 断开
     * @param closeRs true/false
     * */
    void  onBeidouCloseReceived(boolean closeRs);

    /**
     *  解码北斗模块版本返回信息
     * @param data  版本信息
     */
    void onBeidouVersionReceived(String data);

    /**
     *  解码北斗模块设备ID返回信息
     * @param data 数据
     * */
    void  onBeidouUserIdReceived(String data);

    /**
     *  解码北斗模块位置上报参数返回信息
     * @param serverCardNumber 服务器卡号
     * @param freq 上报频度
     */
    void onBeidouLocationReceived(String serverCardNumber, String freq);

    /**
     * 解码北斗模块SOS参数返回信息
     * @param serverCardNumber 服务器卡号
     * @param freq 上报频度
     */
    void  onBeidouSOSReceived(String serverCardNumber, String freq);

    /**
     * 设置是否开启SOS 模式返回信息
     * @param isOpen true/false
     */
    void onBeidouOpenSosReceived(boolean isOpen);

    /**
     * CWXX信息
     * @param content CWXX内容
     */
    void onBeidouCwxxReceived(String content);

    /**
     * FKXX信息
     * @param bean FKXX信息实体
     */
    void onBeidouFkxxReceived(CardFkxxDto bean);

    /**
     * 卡信息
     * @param bean 卡信息实体
     */
    void  onBeidouCardInfoReceived(CardInfoDto bean);

    /**
     * 卡ZDXX信息
     * @param bean 卡ZDXX信息实体
     */
    void  onBeidouCardZdxxReceived(CardZdxxDto bean);

    /**
     * 卡位置信息
     * @param bean 卡位置实体
     */
    void  onBeidouCardLocationReceived(CardLocationDto bean);

    /**
     * 卡GLZK信息
     * @param bean 卡GLZK信息实体
     */
    void  onBeidouCardGlzkReceived(CardGlzkDto bean);

    /**
     * 卡短报文信息
     * @param bean 卡短报文信息实体
     */
    void onBeidouCardMessageReceived(CardMessageDto bean);

    /**
     * LZ信息
     * @param data LZ参数（十进制）
     */
    void onBeidouLzReceived(String data);

    /**
     * 错误信息回执
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * */
    void  onBeidouErrorReceived(String errorCode,String errorMessage);
}
