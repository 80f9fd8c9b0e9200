/*
 * Pairs a numeric error code with the message, so callers such as WriteCallback receivers can
 * branch on getCode.
 */
package com.melrelix.modulekit;

/**
 * An error of the module library with its numeric code.
 */
public class ModuleException extends Exception {

    private final int code;

    public ModuleException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
