/*
 * A plain record that FinalDb maps to columns by field name and fills by reflection, so renaming a
 * field changes its column. The DAOs save and load it. MainApp.onSentStatusTimeout loads one by
 * msgId, sets dataStatusType and writes it back. Status, type and direction are enums kept by
 * name, and the family and partner targets are 0/1 ints.
 */
package com.quaritix.entity;

import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;

/**
 * One safety, SOS or location message, sent (ioType OUT) or received (ioType IN). Stored by
 * FinalDb in its own table; the enum fields are stored by name, so the DAOs can query
 * ioType='OUT' and dataStatusType='SENT'.
 */
public class UserMessage {

	/**
	 * There is no setter, so the value comes only from FinalDb filling the field when it loads or
	 * saves the row.
	 */
	private long id;// 数据库ID
	/**
	 * Comes from getAutoIncreaseMsgID and repeats after 255 ids, so it tells messages apart only
	 * within that window; the delivery timeout in MainApp is keyed on it.
	 */
	private int msgId;// 消息ID，一个字节（1~255）
	private MsgType msgType;// 消息类型
	private IOType ioType;// 发出/收到
	/**
	 * Becomes FAIL_TIMEOUT in MainApp when no feedback arrives within the wait.
	 */
	private DataStatusType dataStatusType;// 发送状态
	private String createdTime;// 本地创建（收到）时间
	private String sendTime;// 发送时间
	private String fromName;// 发送人姓名
	private String fromNumber;// 发送人号码
	private String content;// 消息内容
	private double latitude;// 纬度
	private double longitude;// 经度
	private double altitude;// 海拔
	private float speed;// 速度
	private float direction;// 方向
	/**
	 * The two flags are separate, so a message can target family, partners, both or neither.
	 */
	private int isFamily;// 发给家人：1是，0否
	private int isPartner;// 发给队友：1是，0否

	public long getId() {
		return id;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public void setMsgType(MsgType msgType) {
		this.msgType = msgType;
	}

	public IOType getIoType() {
		return ioType;
	}

	public void setIoType(IOType ioType) {
		this.ioType = ioType;
	}

	public DataStatusType getDataStatusType() {
		return dataStatusType;
	}

	public void setDataStatusType(DataStatusType dataStatusType) {
		this.dataStatusType = dataStatusType;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getFromNumber() {
		return fromNumber;
	}

	public void setFromNumber(String fromNumber) {
		this.fromNumber = fromNumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getDirection() {
		return direction;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	public int getIsFamily() {
		return isFamily;
	}

	public void setIsFamily(int isFamily) {
		this.isFamily = isFamily;
	}

	public int getIsPartner() {
		return isPartner;
	}

	public void setIsPartner(int isPartner) {
		this.isPartner = isPartner;
	}
}
