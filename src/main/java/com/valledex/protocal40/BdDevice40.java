/*
 * Decodes received protocol 4.0 frames into DTOs and encodes an outgoing short message, all as hex
 * strings. Every parser first passes the raw text through checkFrame, which cuts one frame by its
 * length field and verifies the XOR byte. Each parser then reads fixed fields by character offset,
 * where byte k starts at character 2k. The encoder builds a frame without its check byte and lets
 * BdCommonMethod.getCheckCode append it.
 */
package com.valledex.protocal40;

import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.BdCommonMethod;

/**
 * 北斗用户机协议4.0帧的解析与组装。帧：5字节指令头，2字节整帧长度，3字节用户地址，各字段，1字节异或校验。
 * 下标均为十六进制字符串下标（一个字节两个字符）。
 */
public class BdDevice40 {

	/**
	 * The five-byte command header at the start of every outgoing TXSQ frame.
	 */
	private static final String CMD_TXSQ = "2454585351";
	// 信息类别：通信，代码（混发）
	private static final String TXSQ_INFO_TYPE = "46";

	/**
	 * $ICXX (22 bytes): user address 7-9, frame number 10, broadcast id 11-13, user feature 14,
	 * service frequency in seconds 15-16, communication level 17, encryption flag 18,
	 * subordinate count 19-20, check 21.
	 */
	public static CardInfoDto parseHexToCardInfo(String dataHex) throws Exception {
		String frame = checkFrame(dataHex);
		CardInfoDto cardInfoDto = new CardInfoDto();
		// Bytes 7-9 are characters 14-20, read as one unsigned 24-bit number, so the card number
		// is decimal text without leading zeros.
		cardInfoDto.setCardNumber(BdCommonMethod.castHexStringToDcmString(frame.substring(14, 20)));
		cardInfoDto.setCardType(toInt(frame.substring(28, 30)));
		// Bytes 15-16 form one big-endian number: "003C" gives a 60-second frequency.
		cardInfoDto.setSendFreq(toInt(frame.substring(30, 34)));
		return cardInfoDto;
	}

	/**
	 * $GLZK (17 bytes): user address 7-9, beam powers 1 to 6 at bytes 10-15, check 16.
	 */
	public static CardGlzkDto parseHexToCardGlzkDto(String dataHex) throws Exception {
		String frame = checkFrame(dataHex);
		CardGlzkDto cardGlzkDto = new CardGlzkDto();
		cardGlzkDto.setCardNumber(BdCommonMethod.castHexStringToDcmString(frame.substring(14, 20)));
		cardGlzkDto.setBs1(toInt(frame.substring(20, 22)));
		cardGlzkDto.setBs2(toInt(frame.substring(22, 24)));
		cardGlzkDto.setBs3(toInt(frame.substring(24, 26)));
		cardGlzkDto.setBs4(toInt(frame.substring(26, 28)));
		cardGlzkDto.setBs5(toInt(frame.substring(28, 30)));
		cardGlzkDto.setBs6(toInt(frame.substring(30, 32)));
		return cardGlzkDto;
	}

	/**
	 * $TXXX (20 + n bytes): user address (receiver) 7-9, info category 10, sender address 11-13,
	 * send hour 14, minute 15, message length in bits 16-17, content n bytes from 18, CRC flag
	 * 18+n, check 19+n.
	 */
	public static CardMessageDto parseHexToCardMessageDto(String dataHex) throws Exception {
		String frame = checkFrame(dataHex);
		// Bits rounded up to whole bytes: 100 bits give (100 + 7) / 8 = 13 bytes, which is 26 hex
		// characters from position 36.
		int contentBytes = (toInt(frame.substring(32, 36)) + 7) / 8;
		CardMessageDto cardMessageDto = new CardMessageDto();
		cardMessageDto.setToCardNumber(BdCommonMethod.castHexStringToDcmString(frame.substring(14, 20)));
		cardMessageDto.setFromCardNumber(BdCommonMethod.castHexStringToDcmString(frame.substring(22, 28)));
		// Only the content is kept; the hour, minute and CRC flag bytes around it are not read.
		cardMessageDto.setContent(frame.substring(36, 36 + contentBytes * 2));
		return cardMessageDto;
	}

	/**
	 * $DWXX (31 bytes): only checked; the app reads none of its fields.
	 */
	public static CardLocationDto parseHexToCardLocationDto(String dataHex) throws Exception {
		checkFrame(dataHex);
		return new CardLocationDto();
	}

	/**
	 * $TXSQ (18 + n bytes): user address (sender) 7-9, info category 10 (46), recipient address
	 * 11-13, message length in bits 14-15, answer flag 16 (00), content n bytes from 17, check 17+n.
	 */
	public static String parseCardMessageDtoToHex(CardMessageDto cardMessageDto) throws Exception {
		String contentHex = cardMessageDto.getContent().toUpperCase();
		int contentBytes = contentHex.length() / 2;
		// The length field counts 18 fixed bytes plus the content, so 4 content bytes give 22,
		// written "0016". The bit count follows as 32, written "0020".
		String strTemp = CMD_TXSQ
				+ BdCommonMethod.castDcmStringToHexString(String.valueOf(18 + contentBytes), 2)
				+ BdCommonMethod.castDcmStringToHexString(cardMessageDto.getFromCardNumber(), 3)
				+ TXSQ_INFO_TYPE
				+ BdCommonMethod.castDcmStringToHexString(cardMessageDto.getToCardNumber(), 3)
				+ BdCommonMethod.castDcmStringToHexString(String.valueOf(contentBytes * 8), 2)
				+ "00"
				+ contentHex;
		// The check byte goes last, after "00" and the content, so the frame grows by one byte to
		// the length given above.
		return BdCommonMethod.getCheckCode(strTemp);
	}

	/**
	 * Cuts one frame by its length field and checks its last byte; a short or bad frame throws.
	 */
	private static String checkFrame(String dataHex) throws Exception {
		// The length field at bytes 5-6 (characters 10-14) counts the whole frame including its
		// check byte, so a 22-byte ICXX frame reads "0016" and keeps characters 0-44.
		int len = toInt(dataHex.substring(10, 14));
		// Text after the frame is ignored; text shorter than the length throws
		// StringIndexOutOfBoundsException.
		String frame = dataHex.substring(0, len * 2);
		// The check is recomputed over all but the last byte and compared as whole strings.
		// Because getCheckCode upper-cases its result, a lower-case frame never matches.
		if (!BdCommonMethod.getCheckCode(frame.substring(0, frame.length() - 2)).equals(frame)) {
			throw new Exception("校验和错误:" + frame);
		}
		return frame;
	}

	private static int toInt(String hex) {
		// Throws NumberFormatException on text that is not hex.
		return Integer.parseInt(hex, 16);
	}
}
