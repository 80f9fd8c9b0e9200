/*
 * Callback reporting a click on the list item at the given position.
 */
package com.melrelix.mtmodulekit.listener;

public interface OnItemClickListener{
    void onItemClick(int position);
}
