/*
 * Turns hex-encoded frames from a device link into typed results, and builds the hex frames sent
 * back to it. Incoming data enters onMessageReceivered, which stamps lastDataTimeForBeat and finds
 * the first command marker in its fixed if-chain that appears in the string. It parses the bytes
 * from that marker on, either inline or through BdDevice40, and passes the result to the
 * BDBLEListener; any exception raised while parsing becomes a single error callback instead.
 * Outgoing requests either send a fixed frame or assemble command, length field, body and check
 * code through BdCommonMethod, then hand the bytes to the subclass's send and return the hex that
 * went out. Connection events pass straight through to the same listener.
 */
package com.valledex.ble;

import com.valledex.constant.FkxxType;
import com.valledex.constant.PowerStatusType;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardLocationDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;
import com.valledex.listener.BDBLEListener;
import com.valledex.protocal40.BdDevice40;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.DebugLogs;

import java.util.Calendar;

/**
 * Subclasses supply the transport by implementing send, and feed received data in as a hex string
 * through onMessageReceivered. disconnect does nothing here, so a subclass can override it.
 */
public abstract class BaseHandler {

    /**
     * Single sink for every parsed result, error and connection event. Every path in this class
     * calls it without a null check, so it must be set before any data or event arrives.
     */
    protected BDBLEListener bdbleListener;

    protected boolean mConnected = false;
    /**
     * Reset at the very start of every onMessageReceivered call, before any parsing, so it marks
     * the arrival of data whether or not the frame was recognised or parsed.
     */
    public Calendar lastDataTimeForBeat = Calendar.getInstance();

    public BaseHandler(BDBLEListener listener){
        this.bdbleListener = listener;
    }

    /**
     * Branch order sets the priority: the first marker in this chain found anywhere in allDataHex
     * decides how the whole string is handled, and later markers are never checked. Offsets below
     * count hex characters, two per byte, from the start of the matched marker, so any bytes
     * before the marker are dropped. For example, the 5-byte marker fills chars 0–10, the 2-byte
     * length field fills 10–14, and per-command data mostly starts at char 20. A string with no
     * known marker only updates the timestamp.
     */
    public void onMessageReceivered(String allDataHex){
        try {
            lastDataTimeForBeat = Calendar.getInstance();
            String dataHex;
            if(allDataHex.indexOf(CMD_CARDINFO_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_CARDINFO_IN);
                dataHex = allDataHex.substring(dataHexStart);
                CardInfoDto cardInfoDto = BdDevice40.parseHexToCardInfo(dataHex);
                bdbleListener.onBeidouCardInfoReceived(cardInfoDto);
            }else if(allDataHex.indexOf(CMD_GL_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_GL_IN);
                dataHex = allDataHex.substring(dataHexStart);
                CardGlzkDto cardGlzkDto = BdDevice40.parseHexToCardGlzkDto(dataHex);
                bdbleListener.onBeidouCardGlzkReceived(cardGlzkDto);
            }else if(allDataHex.indexOf(CMD_ZDZJ_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_ZDZJ_IN);
                dataHex = allDataHex.substring(dataHexStart);

                // Bytes 7–9 (chars 14–20) hold the card number, read as one unsigned value and
                // turned into a decimal string.
                String cardIdHex = dataHex.substring(14,20);
                String cardNumber = BdCommonMethod.castHexStringToDcmString(cardIdHex);


                // status flags are single bits, read from the lowest bit (index 7) upward
                String icStatusHex = dataHex.substring(20,22);
                String icStatusBinary = BdCommonMethod.castHexStringToBinary(icStatusHex);
                boolean icCardClStatusNormal = Integer.valueOf(icStatusBinary.substring(7,8)) == 0;
                boolean idNumberStatusNormal = Integer.valueOf(icStatusBinary.substring(6,7)) == 0;
                boolean crcStatusNormal = Integer.valueOf(icStatusBinary.substring(5,6)) == 0;
                boolean serialNumberStatusNormal = Integer.valueOf(icStatusBinary.substring(4,5)) == 0;
                // Unlike its neighbours, icType keeps the raw bit value, 0 or 1, instead of being
                // turned into a boolean.
                int icType = Integer.valueOf(icStatusBinary.substring(3,4));
                boolean icCardDataStatusNormal = Integer.valueOf(icStatusBinary.substring(2,3)) == 0;
                boolean icCardStatusNormal = Integer.valueOf(icStatusBinary.substring(1,2)) == 0;

                String deviceStatusHex = dataHex.substring(22,24);
                String deviceStatusBinary = BdCommonMethod.castHexStringToBinary(deviceStatusHex);
                boolean antStatusNormal = Integer.valueOf(deviceStatusBinary.substring(7,8)) == 0;
                boolean channelStatuNormal = Integer.valueOf(deviceStatusBinary.substring(6,7)) == 0;
                boolean msiStatusNormal = Integer.valueOf(deviceStatusBinary.substring(5,6)) == 0;

                String kWhHex = dataHex.substring(24,26);
                // The whole byte becomes an integer from 0 to 255, and no scaling is applied here.
                int kWh = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(kWhHex));


                String inBoundHex = dataHex.substring(26,28);
                String inBoundHexBinary = BdCommonMethod.castHexStringToBinary(inBoundHex);
                // restrain is true when its bit is set, the opposite sense of the status flags
                // above, while silent is true when its bit is clear.
                boolean restrain = Integer.valueOf(inBoundHexBinary.substring(7,8)) != 0;
                boolean silent = Integer.valueOf(inBoundHexBinary.substring(6,7)) == 0;

                // Six consecutive bytes in chars 28–40 each become a value from 0 to 255. They are
                // stored in a CardGlzkDto built here, not by BdDevice40's glzk parser.
                int gl1 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(28,30)));
                int gl2 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(30,32)));
                int gl3 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(32,34)));
                int gl4 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(34,36)));
                int gl5 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(36,38)));
                int gl6 = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(dataHex.substring(38,40)));

                CardGlzkDto cardGlzkDto = new CardGlzkDto();
                cardGlzkDto.setCardNumber(cardNumber);
                cardGlzkDto.setBs1(gl1);
                cardGlzkDto.setBs2(gl2);
                cardGlzkDto.setBs3(gl3);
                cardGlzkDto.setBs4(gl4);
                cardGlzkDto.setBs5(gl5);
                cardGlzkDto.setBs6(gl6);

                String powerStatusTypeHex = dataHex.substring(40,42);
                int powerStatus = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(powerStatusTypeHex));
                PowerStatusType powerStatusType = PowerStatusType.getFromVal(powerStatus);
                // An unknown power-status value stops this frame: the exception is caught below
                // and reported as a protocol error, so no CardZdxxDto is delivered. A frame
                // shorter than 46 chars (23 bytes from the marker) ends the same way, because
                // substring throws.
                if(powerStatusType == null){
                    throw new Exception("读取电源状态参数失败，电源状态参数断："+powerStatusTypeHex+",完整数据段："+dataHex);
                }

                String blueToothOpenHex = dataHex.substring(42,44);
                // Only the value 1 counts as open, so any other byte value reads as closed; rdOpen
                // below follows the same rule.
                boolean blueToothOpen = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(blueToothOpenHex)) == 1;

                String rdOpenHex = dataHex.substring(44,46);
                boolean rdOpen = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(rdOpenHex)) == 1;


                CardZdxxDto cardZdxxDto = new CardZdxxDto(cardNumber, icCardClStatusNormal, idNumberStatusNormal,
                        crcStatusNormal, serialNumberStatusNormal, icType, icCardDataStatusNormal, icCardStatusNormal,
                        antStatusNormal, channelStatuNormal, msiStatusNormal, silent, restrain, kWh, cardGlzkDto, powerStatusType,
                        blueToothOpen, rdOpen);
                bdbleListener.onBeidouCardZdxxReceived(cardZdxxDto);
            }else if(allDataHex.indexOf(CMD_RDMESSAGE_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_RDMESSAGE_IN);
                dataHex = allDataHex.substring(dataHexStart);
                CardMessageDto cardMessageDto = BdDevice40.parseHexToCardMessageDto(dataHex);
                bdbleListener.onBeidouCardMessageReceived(cardMessageDto);
            }else if(allDataHex.indexOf(CMD_RDLOCATION_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_RDLOCATION_IN);
                dataHex = allDataHex.substring(dataHexStart);
                CardLocationDto cardLocationDto = BdDevice40.parseHexToCardLocationDto(dataHex);
                bdbleListener.onBeidouCardLocationReceived(cardLocationDto);
            }else if(allDataHex.indexOf(CMD_BLESETNAME_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_BLESETNAME_IN);
                dataHex = allDataHex.substring(dataHexStart);
                // The result byte sits at chars 22–24, one byte later than in the other set/query
                // replies handled here. 0 maps to success and any other value to failure.
                String resultHex = dataHex.substring(22,24);
                String resultStr =BdCommonMethod.castHexStringToDcmString(resultHex);
                int result = Integer.valueOf(resultStr);
                boolean bleSetResult = result ==0;

                bdbleListener.onBeidouBleSetResultReceived(bleSetResult);
            }else if(allDataHex.indexOf(CMD_SETUSERID_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_SETUSERID_IN);
                dataHex = allDataHex.substring(dataHexStart);
                // Five bytes, the same width setUserId writes, so a value set there comes back as
                // the same decimal string.
                String resultHex = dataHex.substring(20,30);
                String userIdStr =BdCommonMethod.castHexStringToDcmString(resultHex);

                bdbleListener.onBeidouUserIdReceived(userIdStr);
            }else if(allDataHex.indexOf(CMD_SOS_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_SOS_IN);
                dataHex = allDataHex.substring(dataHexStart);
                // Three bytes of server number followed by two bytes of frequency, matching the
                // widths setSosParams writes.
                String serverNumberHex = dataHex.substring(20,26);
                String freqHex = dataHex.substring(26,30);

                String serverNumber =BdCommonMethod.castHexStringToDcmString(serverNumberHex);
                String freq =BdCommonMethod.castHexStringToDcmString(freqHex);

                bdbleListener.onBeidouSOSReceived(serverNumber,freq);
            }else if(allDataHex.indexOf(CMD_SETLOCATION_IN)!=-1) {
                int dataHexStart = allDataHex.indexOf(CMD_SETLOCATION_IN);
                dataHex = allDataHex.substring(dataHexStart);
                // Same layout as the SOS reply but sent to a different callback. The widths match
                // setLocationUploadParams.
                String serverNumberHex = dataHex.substring(20,26);
                String freqHex = dataHex.substring(26,30);

                String serverNumber =BdCommonMethod.castHexStringToDcmString(serverNumberHex);
                String freq =BdCommonMethod.castHexStringToDcmString(freqHex);

                bdbleListener.onBeidouLocationReceived(serverNumber,freq);
            }else if(allDataHex.indexOf(CMD_OPENSOS_IN)!=-1) {
                int dataHexStart = allDataHex.indexOf(CMD_OPENSOS_IN);
                dataHex = allDataHex.substring(dataHexStart);
                String openResult = dataHex.substring(20,22);
                String intResult =BdCommonMethod.castHexStringToDcmString(openResult);
                // 0 reports success and any other value reports failure.
                boolean bOpenResult = Integer.valueOf(intResult) == 0;

                bdbleListener.onBeidouOpenSosReceived(bOpenResult);
            }else if(allDataHex.indexOf(CMD_CLOSE_IN)!=-1) {
                // The marker alone is enough: no payload is read and true is always reported.
                bdbleListener.onBeidouCloseReceived(true);
            }else if(allDataHex.indexOf(CMD_VERSION_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_VERSION_IN);
                dataHex = allDataHex.substring(dataHexStart);
                // The length field counts the bytes of the whole frame, marker included, and the
                // text runs from char 20 up to, but not including, the last byte. Example: a
                // length of 0x0014 = 20 gives an end index of (20−1)*2 = 38, so chars 20–38, which
                // are 9 bytes, are decoded.
                String lenthHex = dataHex.substring(10, 14);
                String versionHex = dataHex.substring(20, (Integer.valueOf(
                        BdCommonMethod.castHexStringToDcmString(lenthHex)) - 1) * 2);
                String version = BdCommonMethod.castHexStringToHanziString(versionHex);
                bdbleListener.onBeidouVersionReceived(version);
            }else if(allDataHex.indexOf(CMD_FKXX_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_FKXX_IN);
                dataHex = allDataHex.substring(dataHexStart);
                String lenthHex = dataHex.substring(10, 14);
                String statusHex = dataHex.substring(20,22);
                int status = Integer.valueOf(BdCommonMethod.castHexStringToDcmString(statusHex));
                // The description starts right after the one status byte at chars 20–22 and, as in
                // the version branch, stops before the frame's last byte.
                String statusDescritionHex = dataHex.substring(22, (Integer.valueOf(
                        BdCommonMethod.castHexStringToDcmString(lenthHex)) - 1) * 2);
                String statusDescrition = BdCommonMethod.castHexStringToHanziString(statusDescritionHex);
                FkxxType fkxxType = FkxxType.getFromVal(status);
                CardFkxxDto cardFkxxDto = new CardFkxxDto();
                cardFkxxDto.setDescrition(statusDescrition);
                cardFkxxDto.setFkxxType(fkxxType);

                bdbleListener.onBeidouFkxxReceived(cardFkxxDto);
            }else if(allDataHex.indexOf(CMD_CWXX_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_CWXX_IN);
                dataHex = allDataHex.substring(dataHexStart);
                String lenthHex = dataHex.substring(10, 14);
                // The error bytes are passed on as raw hex, with no decoding.
                String cwxxHex = dataHex.substring(20, (Integer.valueOf(
                        BdCommonMethod.castHexStringToDcmString(lenthHex)) - 1) * 2);

                bdbleListener.onBeidouCwxxReceived(cwxxHex);
            }else if(allDataHex.indexOf(CMD_LZ_IN)!=-1){
                int dataHexStart = allDataHex.indexOf(CMD_LZ_IN);
                dataHex = allDataHex.substring(dataHexStart);
                // Four bytes, matching the width setLzsz writes.
                String resultHex = dataHex.substring(20,28);
                String lzStr =BdCommonMethod.castHexStringToDcmString(resultHex);

                bdbleListener.onBeidouLzReceived(lzStr);
            }
        }catch (Exception e){
            // This catch takes every Exception thrown while parsing, including the index errors a
            // short frame causes, so a malformed frame produces one error callback and never
            // reaches the caller.
            DebugLogs.e("接收到错误协议:"+allDataHex);
            DebugLogs.e(e.toString());
            bdbleListener.onBeidouErrorReceived("收到错误的协议",allDataHex);
        }
    }

    /**
     * Receives the complete frame as bytes. Each command method here calls it exactly once and
     * then returns the same frame as hex.
     */
    protected abstract void send(byte[] data);

    public void disconnect() {
    }

    public static final String CMD_SETLZ_OUT = "244C5A535A";
    /**
     * The declared length is 15, while strTemp holds only 14 bytes (5 command + 2 length + 3 zero
     * + 4 value). The extra byte counted is the final one that comes from getCheckCode; every
     * built frame below follows this same count.
     */
    public String setLzsz(String lz){
        // lz is written as a 4-byte value, the same width the LZ reply is read with.
        String lzIdHex = BdCommonMethod.castDcmStringToHexString(lz, 4);
        int intContentLen = 15;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_SETLZ_OUT+strHexLen+"000000"+lzIdHex;
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    public static final String CMD_CHECKLZ_OUT = "244C5A4451";
    /**
     * Query form with no value: 5 + 2 + 3 = 10 bytes are built and the length is declared as 11.
     */
    public String checkLz(){
        int intContentLen = 11;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_CHECKLZ_OUT+strHexLen+"000000";
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }
    /**
     * Fixed frames like this one already carry their length field and final byte, so they go out
     * unchanged. For example, this 24-char string is 12 bytes and its length field holds 0x000C.
     */
    public static final String CMD_CARDINFO_OUT = "2449434A43000C000000002B";
    public static final String CMD_CARDINFO_IN = "2449435858";

    public String checkCardInfo(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_CARDINFO_OUT);
        send(bdata);
        return CMD_CARDINFO_OUT;
    }

    public static final String CMD_ZDZJ_OUT = "245A445A4A000B00000021";
    public static final String CMD_ZDZJ_IN = "245A445858";

    public String checkCardZdxx(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_ZDZJ_OUT);
        send(bdata);
        return CMD_ZDZJ_OUT;
    }

    public static final String CMD_BLESETNAME_OUT = "244254535A";
    public static final String CMD_BLESETNAME_IN = "2442545858";

    public String setBleName(String bleName){
        String bleNameHex = BdCommonMethod.castHanziStringToHexString(bleName);
        // Hex characters are single-byte in any common charset, so getBytes().length equals the
        // hex string's length, and halving it gives the name's byte count. The 12 covers the 11
        // fixed bytes (5 + 2 + 4) plus one; a name that encodes to 6 bytes gives a length of 18.
        int intContentLen = bleNameHex.getBytes().length/2+12;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_BLESETNAME_OUT+strHexLen+"00000000"+bleNameHex;
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    /**
     * Reuses the BLE name command with a fixed 5-byte body instead of a name: 12 bytes are built
     * and 13 declared. Its reply goes through the same BLESETNAME branch.
     */
    public String setBleInit(){
        int intContentLen = 13;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_BLESETNAME_OUT+strHexLen+"0000000201";
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    public static final String CMD_SETUSERID_OUT = "244944535A";
    public static final String CMD_SETUSERID_IN = "2449445858";

    public String setUserId(String userIdStr){
        // The user id is written as 5 bytes, so 5 + 2 + 4 + 5 = 16 bytes are built, which the
        // declared 17 covers.
        String userIdHex = BdCommonMethod.castDcmStringToHexString(userIdStr, 5);
        int intContentLen = 17;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_SETUSERID_OUT+strHexLen+"00000001"+userIdHex;
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    /**
     * Same command as setUserId, but the 4-byte body ends in 00 instead of 01 and carries no id.
     * Its reply is parsed by the SETUSERID_IN branch.
     */
    public String checkUserIdParams(){
        int intContentLen = 12;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_SETUSERID_OUT+strHexLen+"00000000";
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    public static final String CMD_SETSOS_OUT = "24535A484D";
    public static final String CMD_SOS_IN = "24484D5858";

    /**
     * Query form of the SOS command: the body's last byte is 00 here and 01 in setSosParams, and
     * there are no parameters.
     */
    public String checkSosParams(){
        int intContentLen = 12;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_SETSOS_OUT+strHexLen+"00000000";
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    public String setSosParams(String serverNumber,String freq){
        int intContentLen = 17;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        // The server number takes 3 bytes and the frequency 2, so 5 + 2 + 4 + 3 + 2 = 16 bytes are
        // built and 17 declared.
        String serverNumberHex = BdCommonMethod.castDcmStringToHexString(serverNumber,3);
        String freqHex = BdCommonMethod.castDcmStringToHexString(freq,2);
        String strTemp = CMD_SETSOS_OUT+strHexLen+"00000001"+serverNumberHex+freqHex;
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    public static final String CMD_SETLOCATION_OUT = "24575A5342";
    public static final String CMD_SETLOCATION_IN = "24575A4353";

    /**
     * Query form of the location-upload command, built exactly like checkSosParams apart from the
     * command bytes.
     */
    public String checkLocationUploadParams(){
        int intContentLen = 12;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String strTemp = CMD_SETLOCATION_OUT+strHexLen+"00000000";
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    /**
     * Same layout and widths as setSosParams, under the location-upload command.
     */
    public String setLocationUploadParams(String serverNumber,String freq){
        int intContentLen = 17;
        String strHexLen = BdCommonMethod.castDcmStringToHexString(String.valueOf(intContentLen),2);
        String serverNumberHex = BdCommonMethod.castDcmStringToHexString(serverNumber,3);
        String freqHex = BdCommonMethod.castDcmStringToHexString(freq,2);
        String strTemp = CMD_SETLOCATION_OUT+strHexLen+"00000001"+serverNumberHex+freqHex;
        String strHex = BdCommonMethod.getCheckCode(strTemp);
        byte[] bdata = BdCommonMethod.castHexStringToByte(strHex);
        send(bdata);
        return strHex;
    }

    public static final String CMD_OPENSOS_OUT = "2451444A59000B00000029";
    public static final String CMD_OPENSOS_IN = "2451445858";


    /**
     * Sends a fixed frame; the device's answer is reported through the OPENSOS_IN branch as a
     * success flag.
     */
    public String startSos(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_OPENSOS_OUT);
        send(bdata);
        return CMD_OPENSOS_OUT;
    }

    public static final String CMD_CLOSE_OUT = "245A58474A000B00000020";
    public static final String CMD_CLOSE_IN = "245A585A54";


    /**
     * The CLOSE_IN reply is reported as true without its payload being read.
     */
    public String closeSystem(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_CLOSE_OUT);
        send(bdata);
        return CMD_CLOSE_OUT;
    }

    public static final String CMD_VERSION_OUT = "2456455251000B0000003F";
    public static final String CMD_VERSION_IN = "2456455258";

    /**
     * The reply is decoded as text by the VERSION_IN branch.
     */
    public String checkVersion(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_VERSION_OUT);
        send(bdata);
        return CMD_VERSION_OUT;
    }
    public static final String CMD_GL_OUT = "24474C4A43000C000000002A";
    public static final String CMD_GL_IN = "24474C5A4B";

    /**
     * The reply is parsed by BdDevice40 in the GL_IN branch, which comes before the ZDZJ check in
     * the dispatch chain.
     */
    public String checkGL(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_GL_OUT);
        send(bdata);
        return CMD_GL_OUT;
    }
    /**
     * This 44-char constant is 22 bytes, matching its length field 0x0016.
     */
    public static final String CMD_RDLOCATION_OUT = "24445753510016000000000000000000000000000023";
    public static final String CMD_RDLOCATION_IN = "2444575858";


    /**
     * Unlike the other builders, the whole frame comes from BdDevice40.parseCardMessageDtoToHex.
     * If that throws, nothing is sent and the exception reaches the caller, since nothing here
     * catches it.
     */
    public String sendCardMessage(CardMessageDto cardMessageDto) throws Exception {
        String contentHex = BdDevice40.parseCardMessageDtoToHex(cardMessageDto);

        byte[] bdata = BdCommonMethod.castHexStringToByte(contentHex);
        send(bdata);
        return contentHex;
    }

    /**
     * Sends a fixed frame; location replies come back through the RDLOCATION_IN branch.
     */
    public String sendCardLocation() throws Exception {
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_RDLOCATION_OUT);
        send(bdata);
        return CMD_RDLOCATION_OUT;
    }

    public static final String CMD_RDMESSAGE_OUT = "2454585351";
    public static final String CMD_RDMESSAGE_IN = "2454585858";

    /**
     * No command in this class asks for FKXX frames directly; they are matched in
     * onMessageReceivered like any reply. LZ_IN answers both checkLz and setLzsz.
     */
    public static final String CMD_FKXX_IN = "24464B5858";
    public static final String CMD_LZ_IN = "244C5A5858";

    public static final String CMD_CWXXRESET_OUT = "2447455252000C000000012B";

    /**
     * The three CWXX frames share their first five bytes and differ in length, body and final
     * byte. Replies are matched by CMD_CWXX_IN.
     */
    public String resetCWXX(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_CWXXRESET_OUT);
        send(bdata);
        return CMD_CWXXRESET_OUT;
    }

    public static final String CMD_CWXXSET_OUT = "2447455252000D00000002042D";

    public String setCWXX(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_CWXXSET_OUT);
        send(bdata);
        return CMD_CWXXSET_OUT;
    }
    public static final String CMD_CWXX_OUT = "2447455252000C000000002A";
    public static final String CMD_CWXX_IN = "2443575858";

    /**
     * The reply's payload is handed to the listener as raw hex.
     */
    public String checkCWXX(){
        byte[] bdata = BdCommonMethod.castHexStringToByte(CMD_CWXX_OUT);
        send(bdata);
        return CMD_CWXX_OUT;
    }

    /**
     * Forwards to the listener and changes no state in this class.
     */
    public void onConnectBleSuccess() {
        bdbleListener.onConnectBleSuccess();
    }
    public void onDisConnectBleSuccess() {
        bdbleListener.onDisConnectBleSuccess();
    }

    /**
     * Passes both strings to the listener in the order they were received.
     */
    public void onErrorMessageReceivered(String data ,String errormessage) {
        bdbleListener.onBeidouErrorReceived(data,errormessage);
    }

}
