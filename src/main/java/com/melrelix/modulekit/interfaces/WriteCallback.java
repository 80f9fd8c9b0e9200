/*
 * Reports a write's outcome; DataFragment logs a success and toasts the message on failure.
 */
package com.melrelix.modulekit.interfaces;

import com.melrelix.modulekit.ModuleException;

public interface WriteCallback {
    void write(boolean isSuccess, ModuleException e);
}
