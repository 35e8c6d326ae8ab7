/*
 * Translates between stored UserMessage records and the hex-string payloads carried in
 * CardMessageDto. Outgoing messages are packed byte by byte into a scratch buffer and hex-encoded.
 * Incoming payloads are decoded into a UserMessage by walking a byte index; every string offset is
 * doubled because two hex characters make one byte. getBoxDataType classifies a payload by its
 * second byte before BeidouHandler decodes it, and feedback DTOs are mapped onto the most recently
 * sent stored message.
 */
package com.quaritix.util;

import com.quaritix.MainApp;
import com.quaritix.constant.BoxDataType;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.valledex.constant.FkxxType;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.CommonMethod;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class BoxMethod {

	private static BoxMethod boxMethod;

	public static BoxMethod getInstance() {
		if (boxMethod == null) {
			boxMethod = new BoxMethod();
			// The first creation also has the app database check the UserMessage table.
			MainApp.getInstance().getDb().checkTableExist(UserMessage.class);
		}
		return boxMethod;
	}

	/**
	 * Frame layout: msgId (1 byte), command (1), recipient mask (1), send time (6), box serial
	 * number (5), packed location, then GBK text.
	 */
	public CardMessageDto castUserMessageToCardMessageDto(UserMessage message){

		// Scratch buffer: the finished frame must fit in 1024 bytes or an index error is thrown.
		// It is trimmed to iSite bytes below.
		byte[] data = new byte[1024];

		//1 byte msgid
		String msgIdHex = BdCommonMethod.castDcmStringToHexString(String.valueOf(message.getMsgId()),1);
		// msgId is written as a single byte, so 10 becomes 0A.
		byte[] msgIdByte = BdCommonMethod.castHexStringToByte(msgIdHex);
	    data[0] = msgIdByte[0];

//		1byte cmd + 1byte 接收方
		if(message.getMsgType()== MsgType.MSG_SAFE){
			data[1] = (byte)0xF1;
			// Recipient mask: family and partner give 3, family only gives 1, partner only gives
			// 2, and neither leaves the buffer's 0.
			if(message.getIsFamily()==1 && message.getIsPartner()==1){
				data[2] = 0x3;
			}else if(message.getIsFamily()==1 && message.getIsPartner()==0){
				data[2] = 0x1;
			}else if(message.getIsFamily()==0 && message.getIsPartner()==1){
				data[2] = 0x2;
			}
		}else if(message.getMsgType()== MsgType.MSG_SOS){
			data[1] = (byte)0xF2;
			if(message.getIsFamily()==1 && message.getIsPartner()==1){
				data[2] = 0x3;
			}else if(message.getIsFamily()==1 && message.getIsPartner()==0){
				data[2] = 0x1;
			}else if(message.getIsFamily()==0 && message.getIsPartner()==1){
				data[2] = 0x2;
			}
		}else if(message.getMsgType()== MsgType.MSG_LOCATION){
			data[1] = (byte)0xF3;
			// Location frames always use mask 6 whatever the family and partner flags say. An
			// unrecognised msgType leaves both the command and mask bytes at 0.
			data[2] = 0x6;
		}
		int iSite = 3;

//		6byte sendTime
		String timeStr = CommonMethod.CalendarToString(Calendar.getInstance(), "yyMMddHHmmss");
		// The 12 decimal digits are parsed as hex, so each two-digit field becomes one byte whose
		// hex reads the same: minute 59 becomes 0x59.
		byte[] bTime = BdCommonMethod.castHexStringToByte(timeStr);
		for(int i=0;i<bTime.length;i++){
			data[iSite] = bTime[i];
			iSite++;
		}

//		5byte toCardNumber
		String toStrHex = BdCommonMethod.castDcmStringToHexString(MainApp.getInstance().boxSerialNumber, 5);
		byte[] bTo = BdCommonMethod.castHexStringToByte(toStrHex);
		for(int i=0;i<bTo.length;i++){
			data[iSite] = bTo[i];
			iSite++;
		}



//		xbyte content(location)
		byte[] byteContent = CommonMethod.castLocationToByte(message.getLongitude(), message.getLatitude(), message.getAltitude(), message.getSpeed(), message.getDirection());
		for(int i=0;i<byteContent.length;i++){
			data[iSite] = byteContent[i];
			iSite++;
		}

//		xbyte content(GBK)
		try {
			// GBK gives Chinese characters two bytes each, the same byte count CalculateUtil
			// limits on input.
			byte[] byteContentGbk = message.getContent().getBytes("gbk");
			for(int i=0;i<byteContentGbk.length;i++){
				data[iSite] = byteContentGbk[i];
				iSite++;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		byte[] bData = new byte[iSite];
		for(int i=0;i<bData.length;i++){
			bData[i] = data[i];
		}

		String dataStr = BdCommonMethod.castBytesToHexString(bData);

		//组装cardMessage model
		CardMessageDto cardMessageDto = new CardMessageDto();
		// Sender and destination card numbers are fixed values here, not taken from the message.
		cardMessageDto.setFromCardNumber("0");
		cardMessageDto.setContent(dataStr);
		cardMessageDto.setToCardNumber("306329");
		cardMessageDto.setCreatedTime(Calendar.getInstance());
		cardMessageDto.setMsgId(message.getMsgId());

		return cardMessageDto;
	}

	//	解析北斗盒子返回的二进制数据，协议中是按byte算的，因此字符串的index都需要*2
	public UserMessage castCardMessageDtoToUserMessage(CardMessageDto cardMessageDto) throws Exception {
		String contentHex = cardMessageDto.getContent();
		byte[] content = BdCommonMethod.castHexStringToByte(contentHex);

//		解析消息id
		byte[] msgIDByte = new byte[1];
		msgIDByte[0] = content[0];
		// One byte becomes an int via its hex and decimal strings, so 0x0A gives "0A" and then 10.
		int msgID = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(BdCommonMethod.castBytesToHexString(msgIDByte)));

//		解析msgtype
		MsgType msgType = null;
		// Independent checks: any command other than F4, F5 or F6 leaves msgType null. These
		// incoming commands differ from the F1 to F3 written when sending.
		if(content[1]==(byte)0xf4){
			msgType = MsgType.MSG_SAFE;
		}
		if(content[1]==(byte)0xf5){
			msgType = MsgType.MSG_SOS;
		}
		if(content[1]==(byte)0xf6){
			msgType = MsgType.MSG_LOCATION;
		}

		// Byte index into content. The time occupies bytes 2 to 7 and the sender number bytes 8 to
		// 12.
		int isite = 2;

//		解析时间 6byte
		byte[] timeByte = new byte[6];
		for(int i=0;i<timeByte.length;i++){
			timeByte[i] = content[isite];
			isite++;
		}
		String sendTime = BdCommonMethod.cast6ByteTimToTimeStr(timeByte);

//		解析fromNumber 5byte
		byte[] senderByte = new byte[5];
		for(int i=0;i<senderByte.length;i++){
			senderByte[i] = content[isite];
			isite++;
		}
		String fromNumberHexStr = BdCommonMethod.castBytesToHexString(senderByte);
		String fromNumber = BdCommonMethod.castHexStringToDcmString(fromNumberHexStr);

//		解析fromName xbyte
		int fromNameLenth = 0;
		// The sender name runs from byte 13 up to the first zero byte or the end of content. That
		// zero byte is skipped just below.
		for(int i=isite;i<content.length;i++){
			if(content[i]==(byte)0){
				break;
			}
			fromNameLenth++;
		}
		byte[] fromNameByte = new byte[fromNameLenth];
		for(int i=0;i<fromNameLenth;i++){
			fromNameByte[i] = content[isite];
			isite++;
		}
		String fromNameHexStr = BdCommonMethod.castBytesToHexString(fromNameByte);
		String fromName = BdCommonMethod.castHexStringToHanziString(fromNameHexStr);


//		解析经纬度 28
		isite++;
		String locationStr = BdCommonMethod.castBytesToHexString(content);
		String strHexGps = null;
		try{
		// The 14 location bytes are 28 hex characters starting at byte isite. A shorter payload
		// leaves strHexGps null, so the next substring throws and the exception reaches the
		// caller.
		strHexGps = locationStr.substring(isite*2, isite*2+28);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int intSign = 0;
		// Field widths in hex characters: longitude and latitude take 8 each; height, rate and
		// direction take 4 each.
		int intLgtLen = 8;
		int intLttLen = 8;
		int intHgtLen = 4;
		int intRateLen = 4;
		int intDirLen = 4;

		String strHexLgt = strHexGps.substring(intSign, intSign+intLgtLen);

		intSign += intLgtLen;
		String strHexLtt = strHexGps.substring(intSign, intSign+intLttLen);


		intSign += intLttLen;
		String strHexHgt = strHexGps.substring(intSign, intSign+intHgtLen);

		String strHgtSym = "+";

		// A leading hex F marks a negative height, and FFFF means 0. For example, F01A becomes
		// -26.
		if (strHexHgt.substring(0, 1).equals("F")) {
			if (strHexHgt.equals("FFFF")) {
				strHexHgt = "0000";
			} else {
				strHexHgt = strHexHgt.substring(1); // 去除1位负号
				strHgtSym = "-";
			}
		}
		intSign += intHgtLen;
		String strHexRate = strHexGps.substring(intSign, intSign+intRateLen);

		if (strHexRate.equals("FFFF")) {
			strHexRate = "0000";
		}

		intSign += intRateLen;
		String strHexDirect = strHexGps.substring(intSign, intSign+intDirLen);

		if (strHexDirect.equals("FFFF")) {
			strHexDirect = "0000";
		}

		String strFloatLgt = BdCommonMethod.castHexStringToDcmStringGalaxyTude(
				strHexLgt, 7);

		String strFloatLtt = BdCommonMethod.castHexStringToDcmStringGalaxyTude(
				strHexLtt, 7);

		String strDcmHgt = strHgtSym
				+ BdCommonMethod.castHexStringToDcmString(strHexHgt) ;

		String strDcmRate = BdCommonMethod.castHexStringToDcmString(strHexRate);

		String strDcmDirect = BdCommonMethod
				.castHexStringToDcmString(strHexDirect);


//		解析消息文本 xbyte
		String contentHexStr = BdCommonMethod.castBytesToHexString(content);
		// The text is everything after the location block, decoded from hex as Chinese text.
		String contentGbk = BdCommonMethod.castHexStringToHanziString(contentHexStr.substring((isite * 2 + 28)));

		UserMessage userMessage = new UserMessage();
		userMessage.setMsgId(msgID);
		userMessage.setMsgType(msgType);
		// createdTime is the local receive time, while sendTime comes from the frame.
		userMessage.setCreatedTime(CommonMethod.CalendarToString(Calendar.getInstance(), null));
		userMessage.setSendTime(sendTime);
		userMessage.setIoType(IOType.IN);
		userMessage.setFromName(fromName);
		userMessage.setFromNumber(fromNumber);
		userMessage.setContent(contentGbk);
		userMessage.setAltitude(Double.valueOf(strDcmHgt));
		userMessage.setLatitude(Double.valueOf(strFloatLtt));
		userMessage.setLongitude(Double.valueOf(strFloatLgt));
		// The rate is divided by 100, so 01F4 (500) gives speed 5.0.
		userMessage.setSpeed(Float.valueOf(strDcmRate)/100);
		userMessage.setDirection(Float.valueOf(strDcmDirect));
		userMessage.setDataStatusType(DataStatusType.SUCCESS);
		return userMessage;
	}

	public UserMessage castCardFkxxDtoToReceiptToMappingUserMessage(CardFkxxDto cardFkxxDto) {
		FkxxType fkxxType = cardFkxxDto.getFkxxType();
		// Matched to the most recently sent stored message, not by id. Only the status is changed
		// here; BeidouHandler saves it.
		UserMessage msg = UserMessageDao.getInstance().getUserMessageRecentSent();
		if(msg==null){
			msg = null;
		} else{
			// Any feedback type other than SUCCESS counts as FAIL_TIMEOUT.
			if(fkxxType==FkxxType.SUCCESS){
				msg.setDataStatusType(DataStatusType.SUCCESS);
			}else {
				msg.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
			}
		}
		return msg;
	}

	public BoxDataType getBoxDataType(CardMessageDto cardMessageDto){
		BoxDataType boxDataType = null;
		// Hex characters 2 and 3 are the command byte, and content shorter than 4 characters
		// throws. The comparison is case-sensitive and unknown commands return null.
		String cmd_Hex = cardMessageDto.getContent().substring(2, 4);
		if(cmd_Hex.equals("F4") || cmd_Hex.equals("F5") || cmd_Hex.equals("F6")){
			boxDataType = BoxDataType.USERMESSAGE;
		}else if(cmd_Hex.equals("03")){
			boxDataType = BoxDataType.USERMESSAGE_RECEIPT;
		}
		return boxDataType;
	}
}
