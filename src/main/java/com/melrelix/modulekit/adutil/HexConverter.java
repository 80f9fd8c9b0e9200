/*
 * Turns byte arrays into hex text for display and for JSON.
 */
package com.melrelix.modulekit.adutil;

public class HexConverter {

    /**
     * Two lower-case hex digits a byte: {0x39, 0x06} gives "3906".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes from printing as ffffff..; (byte) 0xA0 gives
            // "a0".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
