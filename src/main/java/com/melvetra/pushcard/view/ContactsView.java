/*
 * Lists contacts as a vertical column of ContactView rows, rebuilt from scratch on each
 * setContacts call, with the given click and long-click listeners attached to every row.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvetra.pushcard.entities.Contact;

import java.util.List;

public class ContactsView extends LinearLayout {


    public ContactsView(Context context) {
        this(context, null);
    }

    public ContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTopDividerVisible(boolean visible) {
        // Affects only the first row and does nothing when the list is empty.
        if (getChildCount() > 0) {
            ContactView contactView = (ContactView) getChildAt(0);
            contactView.setTopDividerVisible(visible);
            invalidate();
        }
    }

    public void setContacts(List<Contact> contacts,
                            ContactView.ContactClickListener listener,
                            final ContactLongClickListener longClickListener) {
        // Clears earlier rows so repeated calls replace rather than append.
        removeAllViews();
        for (Contact contact : contacts) {
            ContactView addressView = new ContactView(getContext());
            // PhonesView passes true here for the same ContactView.
            addressView.setContact(contact, false);
            addressView.setOnContactClickListener(listener);
            addressView.setLongClickListener(longClickListener);
            addView(addressView);
        }
    }
}
