/*
 * Models a plain-channel ICBM message SNAC and converts it between bytes and fields.
 * SnacUnit.parse calls the static parse for the send and receive commands. That call fills sender
 * info for received messages, delivery flags for sent ones, and the text block for both.
 * assembleSnacUnit writes the same layout back, and SnacUnit.assemble wraps it in the 10-byte SNAC
 * header. Direction is not stored: getType derives it from whether warningLevel is set, and that
 * choice decides which optional sections are written.
 */
package ru.ralnerel.im.impl.icq.oscar;

import ru.ralnerel.im.impl.icq.OscarUtils;
import ru.ralnerel.util.IoUtils;

/**
 * Юнит ICBM-сообщения (отправка и приём сообщений через сервер).
 */
public class IcbmUnit extends SnacUnit {

    /**
     * Only this channel value is handled; any other channel makes parse return null and
     * assembleSnacUnit return null.
     */
    public final static int MSG_PLAIN = 0x0001;

    /**
     * Directions reported by getType. FROM_SRV units carry the warning level and user-info TLVs;
     * TO_SRV units carry the acknowledge and store flags.
     */
    public final static int FROM_SRV = 0x01;
    public final static int TO_SRV = 0x00;

    private long cookie1;
    private long cookie2;
    private int msgChannel;
    private String screenName;
    /**
     * Boxed so that null can mean no warning level. parse sets it only for the receive command,
     * and getType reads null as TO_SRV.
     */
    private Integer warningLevel;
    private int userClass;
    private long userStatus;
    private long idleTime;
    private long creationTime;
    /**
     * Raw value of the capability fragment inside the message block. assembleSnacUnit reads its
     * length whenever message is set, so it must be non-null then.
     */
    private byte[] capabilities;
    private String message;
    /**
     * Set on parse by the mere presence of TLV 4, whose value is ignored. On assembly it adds an
     * empty TLV 4, but only to FROM_SRV units.
     */
    private boolean autoResponse;
    /**
     * Passed to OscarUtils to encode and decode message, and written as the first short of the
     * text fragment.
     */
    private int charset;
    /**
     * Set on parse by the empty TLVs 3 and 6 of a send command. Assembly writes them back only for
     * TO_SRV units.
     */
    private boolean acknowledge;
    private boolean storeIfOffline;
    private int charSubset;

    /**
     * A unit built by hand counts as outgoing until setWarningLevel gives it a value. After parse,
     * a receive command gives FROM_SRV and a send command gives TO_SRV.
     */
    public int getType() {
        return warningLevel == null ? TO_SRV : FROM_SRV;
    }

    /**
     * familyData is the SNAC payload after SnacUnit.parse has stripped the header: two 4-byte
     * cookies, a 2-byte channel, a length-prefixed screen name, then TLVs up to the end of the
     * array. commandId selects which TLV types are meaningful.
     */
    public static IcbmUnit parse(byte[] familyData, int commandId) {
        IcbmUnit result = new IcbmUnit();
        result.cookie1 = IoUtils.parseInt(familyData, 0);
        result.cookie2 = IoUtils.parseInt(familyData, 4);
        result.msgChannel = IoUtils.parseShort(familyData, 8);
        int p = 10;
        if (result.msgChannel == MSG_PLAIN) {
            // The length is one unsigned byte, so names are at most 255 bytes. The check rejects a
            // length that runs past the array before anything is copied.
            int screenNameLen = familyData[p] & 0xFF;
            p++;
            if (p + screenNameLen > familyData.length) {
                throw new IllegalArgumentException("Screen name length exceeds packet size: " + screenNameLen);
            }
            byte[] screenNameRaw = new byte[screenNameLen];
            System.arraycopy(familyData, p, screenNameRaw, 0, screenNameLen);
            result.screenName = IoUtils.parseString(screenNameRaw);
            p += screenNameLen;
            // Only the receive command has the warning level and TLV count between the name and
            // the TLVs.
            if (commandId == COMMAND_ICBM_RECIEVE) {
                result.warningLevel = IoUtils.parseShort(familyData, p);
                p += 2;
                // число TLV, не используется
                p += 2;
            }
            for ( ; p < familyData.length ; ) {
                Tlv tlv = Tlv.parse(familyData, p);
                // Skips the 4-byte TLV header. The value length is added at the end of the loop,
                // so every branch, including unknown types, leaves p on the next TLV.
                p += 4;
                int tlvType = tlv.getType();
                byte[] tlvVal = tlv.getValue();
                // TLV 2 is the message block in either direction. It nests the capability fragment
                // at offset 0 and the text fragment right after it, at the capability length plus
                // its 4-byte header. For example, a 1-byte capability value puts the text fragment
                // at offset 5. The text value starts with the charset and char subset shorts,
                // followed by the encoded text.
                if (tlvType == 2) {
                    Tlv capTlv = Tlv.parse(tlvVal, 0);
                    result.capabilities = capTlv.getValue();
                    Tlv msgTlv = Tlv.parse(tlvVal, result.capabilities.length + 4);
                    byte[] msgVal = msgTlv.getValue();
                    result.charset = IoUtils.parseShort(msgVal, 0);
                    result.charSubset = IoUtils.parseShort(msgVal, 2);
                    result.message = OscarUtils.parseString(msgVal, 4, result.charset);
                } else {
                    // The same TLV type means different things per command, e.g. type 3 is the
                    // creation time when receiving but the acknowledge flag when sending.
                    switch (commandId) {
                        case COMMAND_ICBM_RECIEVE:
                            switch (tlvType) {
                                case 1:
                                    result.userClass = IoUtils.parseShort(tlvVal, 0);
                                    break;
                                case 3:
                                    result.creationTime = IoUtils.parseInt(tlvVal, 0);
                                    break;
                                case 4:
                                    result.autoResponse = true;
                                    break;
                                case 6:
                                    result.userStatus = IoUtils.parseInt(tlvVal, 0);
                                    break;
                                case 15:
                                    result.idleTime = IoUtils.parseInt(tlvVal, 0);
                                    break;
                            }
                            break;
                        case COMMAND_ICBM_SEND:
                            switch (tlvType) {
                                case 3:
                                    result.acknowledge = true;
                                    break;
                                case 6:
                                    result.storeIfOffline = true;
                                    break;
                            }
                            break;
                    }
                }
                p += tlvVal.length;
            }
            return result;
        } else {
            return null;
        }
    }

    @Override
    public byte[] assembleSnacUnit() {
        byte[] ret = null;
        // Assumed msg channel is plain
        if (msgChannel == MSG_PLAIN) {
            int screenNameLen = screenName.length();
            int warningLevelDataSize = 4;
            byte[] msgData;
            byte[] messageRaw = null;
            int msgValLen = -1;
            int msgType = getType();
            if (message != null) {
                messageRaw = OscarUtils.assembleString(message, charset);
                // Counts the capability fragment (4-byte header plus value) and the text fragment
                // (4-byte header, charset and char subset shorts, text). Example: 1 capability
                // byte and 5 encoded text bytes give 1 + 4 + 1 + 1 + 2 + 2 + 2 + 5 = 18, so the
                // message section takes 22 bytes with its own TLV header.
                msgValLen = capabilities.length + 4 + 1 + 1 + 2 + 2 + 2 + messageRaw.length;
            }
            // Size is 10 bytes of cookies and channel, the name length byte and the name, plus the
            // optional sections. Example: name "12345", TO_SRV, the 22-byte message above and
            // acknowledge set give 5 + 11 + 22 + 4 = 42.
            msgData = new byte[screenNameLen + 11
                    + (msgType == FROM_SRV ? warningLevelDataSize + 30 + (autoResponse ? 4 : 0) : 0) // user info data
                    + (message != null ? msgValLen + 4 : 0) // message data
                    + (msgType == TO_SRV ? (acknowledge ? 4 : 0) + (storeIfOffline ? 4 : 0) : 0)]; // properties data
            IoUtils.assembleInt(msgData, 0, cookie1); // Заполнение первого Cookie
            IoUtils.assembleInt(msgData, 4, cookie2); // Заполнение второго Cookie
            IoUtils.assembleShort(msgData, 8, msgChannel); // Заполнение служебного байта, обозначающего исходящее сообщение типа Plain
            msgData[10] = (byte) screenNameLen; // Общая длина UIN
            IoUtils.assembleString(msgData, 11, screenName); // Заполнение UIN
            int p = 11 + screenNameLen;
            // The user-info section holds the warning level and TLV count, then TLV 1 (6 bytes
            // with header) and TLVs 6, 15 and 3 (8 bytes each). This matches the 4 + 30 bytes
            // counted in the size.
            if (msgType == FROM_SRV) {
                IoUtils.assembleShort(msgData, p, warningLevel); // Уровень предупреждения
                p += 2;
                IoUtils.assembleShort(msgData, p, 4); // Число TLV
                p += 2;
                OscarUtils.assembleShortTlv(msgData, p, userClass, 1); // Класс пользователя
                p += 6;
                OscarUtils.assembleIntTlv(msgData, p, userStatus, 6); // Высылаем наш статус
                p += 8;
                OscarUtils.assembleIntTlv(msgData, p, idleTime, 15); // Высылаем idle-time
                p += 8;
                OscarUtils.assembleIntTlv(msgData, p, creationTime, 3); // Высылаем время создания учетки
                p += 8;
                // Empty TLV 4: type 4, length 0, the form parse detects by type alone.
                if (autoResponse) {
                    IoUtils.assembleShort(msgData, p, 4);
                    p += 2;
                    IoUtils.assembleShort(msgData, p, 0);
                    p += 2;
                }
            }
            if (message != null) {
                // Далее следует блок с сообщением.
                IoUtils.assembleShort(msgData, p, 2); // ID блока с сообщением
                p += 2;
                IoUtils.assembleShort(msgData, p, msgValLen);
                p += 2;
                // Далее - фрагмент с возможностями
                msgData[p] = 0x05;
                p++;
                msgData[p] = 0x01;
                p++;
                IoUtils.assembleShort(msgData, p, capabilities.length);
                p += 2;
                System.arraycopy(capabilities, 0, msgData, p, capabilities.length);
                p += capabilities.length;
                // фрагмент с текстом сообщения
                msgData[p] = 0x01;
                p++;
                msgData[p] = 0x01;
                p++;
                // This length covers the charset and char subset shorts as well as the text bytes.
                IoUtils.assembleShort(msgData, p, messageRaw.length + 4);
                p += 2;
                IoUtils.assembleShort(msgData, p, charset);
                p += 2;
                IoUtils.assembleShort(msgData, p, charSubset);
                p += 2;
                System.arraycopy(messageRaw, 0, msgData, p, messageRaw.length);
                p += messageRaw.length;
            }
            // Each flag is written as an empty TLV of type 3 or 6, the form parse recognizes for
            // the send command.
            if (msgType == TO_SRV) {
                if (acknowledge) {
                    IoUtils.assembleShort(msgData, p, 3);
                    p += 2;
                    IoUtils.assembleShort(msgData, p, 0);
                    p += 2;
                }
                if (storeIfOffline) {
                    IoUtils.assembleShort(msgData, p, 6);
                    p += 2;
                    IoUtils.assembleShort(msgData, p, 0);
                    p += 2;
                }
            }
            ret = msgData;
        }
        return ret;
    }

    public void setCookie1(long cookie1) {
        this.cookie1 = cookie1;
    }

    public long getCookie1() {
        return cookie1;
    }

    public void setCookie2(long cookie2) {
        this.cookie2 = cookie2;
    }

    public long getCookie2() {
        return cookie2;
    }

    public void setMsgChannel(int msgChannel) {
        this.msgChannel = msgChannel;
    }

    public int getMsgChannel() {
        return msgChannel;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setWarningLevel(Integer warningLevel) {
        this.warningLevel = warningLevel;
    }

    public Integer getWarningLevel() {
        return warningLevel;
    }

    public void setUserClass(int userClass) {
        this.userClass = userClass;
    }

    public int getUserClass() {
        return userClass;
    }

    public void setUserStatus(long userStatus) {
        this.userStatus = userStatus;
    }

    public long getUserStatus() {
        return userStatus;
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCapabilities(byte[] capabilities) {
        this.capabilities = capabilities;
    }

    public byte[] getCapabilities() {
        return capabilities;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setAutoResponse(boolean autoResponse) {
        this.autoResponse = autoResponse;
    }

    public boolean isAutoResponse() {
        return autoResponse;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public int getCharset() {
        return charset;
    }

    public void setAcknowledge(boolean acknowledge) {
        this.acknowledge = acknowledge;
    }

    public boolean isAcknowledge() {
        return acknowledge;
    }

    public void setStoreIfOffline(boolean storeIfOffline) {
        this.storeIfOffline = storeIfOffline;
    }

    public boolean isStoreIfOffline() {
        return storeIfOffline;
    }

    public void setCharSubset(int charSubset) {
        this.charSubset = charSubset;
    }

    public int getCharSubset() {
        return charSubset;
    }
}
