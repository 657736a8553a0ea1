/*
 * Callback that receives a contact's raw value when its row is long-pressed.
 */
package com.melvetra.pushcard.view;

public interface ContactLongClickListener {

    void onContactLongClick(String data);

}
