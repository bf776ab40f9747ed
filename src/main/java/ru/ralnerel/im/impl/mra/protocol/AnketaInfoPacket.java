/*
 * Decodes a received reply into a status and a map from field name to value. With status
 * MRIM_ANKETA_INFO_STATUS_OK the body holds a field count, eight skipped bytes, that many CP1251
 * names, then one value per name; any other status leaves the map empty. assembleData throws, so
 * the packet is only built from received bytes.
 */
package ru.ralnerel.im.impl.mra.protocol;

import java.util.HashMap;
import java.util.Map;

import ru.ralnerel.im.impl.mra.MraUtils;
import ru.ralnerel.util.IoUtils;

public class AnketaInfoPacket extends MraPacket {
    public static final int MRIM_ANKETA_INFO_STATUS_OK = 1;
    public static final int MRIM_CS_WP_REQUEST_PARAM_NICKNAME = 2;
    public static final int MRIM_CS_WP_REQUEST_PARAM_FIRSTNAME = 3;
    public static final int MRIM_CS_WP_REQUEST_PARAM_LASTNAME = 4;

    private long status;
    private Map<String, String> fieldMap = new HashMap<String, String>();

    protected long getMsg() {
        return MRIM_CS_ANKETA_INFO;
    }

    protected byte[] assembleData() {
        throw new UnsupportedOperationException();
    }

    public AnketaInfoPacket(byte[] data) {
        int p = 0;
        status = IoUtils.parseInt(data, p, false);
        p += 4;
        if(status == MRIM_ANKETA_INFO_STATUS_OK) {
            int fieldsNum = (int) IoUtils.parseInt(data, p, false);
            p += 4;
            p += 8;
            // Each name needs at least its 4-byte length prefix, so a count above the remaining
            // bytes divided by four cannot fit and is rejected before the array is allocated.
            if(fieldsNum < 0 || fieldsNum > (data.length - p) / 4) {
                throw new RuntimeException("Invalid fields number: " + fieldsNum);
            }
            String[] fnames = new String[fieldsNum];
            int i;
            for(i = 0; i < fieldsNum; ++i) {
                fnames[i] = MraUtils.parseCp1251Lps(data, p);
                // Advancing by the string length relies on CP1251 using one byte per char.
                p += fnames[i].length() + 4;
            }

            for(i = 0; i < fieldsNum; ++i) {
                String v;
                // Values match names by position: positions 2, 3 and 4 are read as UTF-16LE and
                // advance two bytes per char, all others as CP1251. With five fields, values 0 and
                // 1 are CP1251 and values 2 to 4 are UTF-16LE.
                if(i == MRIM_CS_WP_REQUEST_PARAM_NICKNAME ||
                   i == MRIM_CS_WP_REQUEST_PARAM_FIRSTNAME ||
                   i == MRIM_CS_WP_REQUEST_PARAM_LASTNAME ) {
                    v = MraUtils.parseUnicodeLps(data, p);
                    p += v.length() * 2 + 4;
                } else {
                    v = MraUtils.parseCp1251Lps(data, p);
                    p += v.length() + 4;
                }
                // A repeated field name keeps the later value.
                fieldMap.put(fnames[i], v);
            }
        }
    }

    /**
     * @param fieldMap the fieldMap to set
     */
    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    /**
     * @return the fieldMap
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(long status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public long getStatus() {
        return status;
    }
}
