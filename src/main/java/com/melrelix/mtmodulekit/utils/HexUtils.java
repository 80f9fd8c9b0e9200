package com.melrelix.mtmodulekit.utils;

import com.melrelix.modulekit.adutil.ManufacturerDataParser;

import java.nio.charset.Charset;

public class HexUtils {

    /**
     * Two upper-case hex digits a byte.
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The UTF-8 text that the hex digits encode.
     */
    public static String hexToText(String hex) {
        return new String(ManufacturerDataParser.parseAdvertisingData(hex), Charset.forName("UTF-8"));
    }
}
