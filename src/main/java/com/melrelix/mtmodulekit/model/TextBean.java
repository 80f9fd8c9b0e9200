/*
 * Holds one logged packet: direction, hex flag, bytes, and the time in milliseconds it was sent or
 * received.
 */
package com.melrelix.mtmodulekit.model;

/**
 * One logged packet: type 1 sent, any other received; time in milliseconds.
 */
public class TextBean {

    private final int type;
    /**
     * True when the packet was sent with hex sending on; DataFragment passes false for received
     * data.
     */
    private final boolean hex;
    private final byte[] data;
    private final long time;

    public TextBean(int type, boolean hex, byte[] data, long time) {
        this.type = type;
        this.hex = hex;
        this.data = data;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public boolean isHex() {
        return hex;
    }

    public byte[] getData() {
        return data;
    }

    public long getTime() {
        return time;
    }
}
