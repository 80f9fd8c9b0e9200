/*
 * Reports a changed position to a listener as an index.
 */
package com.melrelix.mtmodulekit.a;

public interface PositionListener {
    void onPositionChanged(int position);
}
