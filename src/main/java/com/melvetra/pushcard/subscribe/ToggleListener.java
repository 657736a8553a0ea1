/*
 * Callback for a switch row toggled at an adapter position.
 */
package com.melvetra.pushcard.subscribe;

public interface ToggleListener {
    void onItemToggled(int position, boolean isChecked);
}
