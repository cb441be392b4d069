/*
 * Callback for a clicked item position, with an optional priority value.
 */
package com.belroria.app.listener;

public interface OnItemClickListener {
    void onItemClicked(int position);
    void onItemClicked(int position, int priority);
}
