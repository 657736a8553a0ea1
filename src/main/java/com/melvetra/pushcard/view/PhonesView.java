/*
 * Lists contacts as a vertical column of ContactView rows built with the true flag, rebuilt on
 * each setPhones call; the first row's top divider is hidden after each rebuild, and the last
 * row's bottom divider can be toggled.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvetra.pushcard.entities.Contact;

import java.util.List;

public class PhonesView extends LinearLayout {

    public PhonesView(Context context) {
        this(context, null);
    }

    public PhonesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setPhones(List<Contact> contacts,
                          ContactView.ContactClickListener clickListener,
                          ContactLongClickListener longClickListener) {
        // Earlier rows are removed so each call replaces the list.
        removeAllViews();
        for (Contact contact : contacts) {
            ContactView phoneView = new ContactView(getContext());
            phoneView.setContact(contact, true);
            phoneView.setOnContactClickListener(clickListener);
            phoneView.setLongClickListener(longClickListener);
            addView(phoneView);
        }

        // Skipped for an empty list, where there is no first row.
        if (getChildCount() > 0) {
            ContactView contactView = (ContactView) getChildAt(0);
            contactView.setTopDividerVisible(false);
            invalidate();
        }
    }

    public void setBottomDividerVisible(boolean visible) {
        // Targets only the last row and does nothing while the list is empty.
        if (getChildCount() > 0) {
            ContactView contactView = (ContactView) getChildAt(getChildCount() - 1);
            contactView.setBottomDividerVisible(visible);
            invalidate();
        }
    }
}
