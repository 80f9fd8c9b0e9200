/*
 * Lets a list adapter report a tap, a long press or a check toggle on a row, with its position.
 */
package com.melrelix.mtmodulekit.a;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

    void onItemCheck(View view, int position);
}
