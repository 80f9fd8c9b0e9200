/*
 * Reports a click, long click or child-view click on an item's view at a position.
 */
package com.melrelix.mtmodulekit.listener;

import android.view.View;

public interface OnItemViewListener{

    void onItemClick(View v, int position);

    void onItemLongClick(View v, int position);

    void onItemChildClick(View v, int position);
}
