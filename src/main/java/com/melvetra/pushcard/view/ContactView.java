/*
 * Shows one contact as an icon plus a text line and forwards taps to listeners supplied by the
 * owner. setContact stores the contact that later clicks report, so it has to run before the row
 * is used. A tap on the text sends the whole Contact to the ContactClickListener. A long press on
 * the text or the icon sends only the raw value to the ContactLongClickListener.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Contact;
import com.melvetra.pushcard.utils.ContactUtils;

public class ContactView extends FrameLayout
        implements View.OnClickListener, View.OnLongClickListener {

    private TextView                text;
    private ImageView               icon;
    private Contact                 contact;
    private ContactClickListener    contactClickListener;
    private ContactLongClickListener longClickListener;

    public interface ContactClickListener
    {
        void onContactClick(Contact contact);
    }

    public ContactView(Context context)
    {
        this(context, null);
    }

    public ContactView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflating with this as the root attaches the layout's children directly under the frame,
        // which is how the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.contact_view, this);

        icon = (ImageView) findViewById(R.id.contact_icon);
        // The icon gets only a long-press handler; plain taps are handled on the text alone.
        icon.setOnLongClickListener(this);

        text = (TextView) findViewById(R.id.contact_text);
        text.setOnClickListener(this);
        text.setOnLongClickListener(this);
    }

    public void setContact(final Contact contact, final boolean formatValue)
    {
        this.contact = contact;
        // When formatValue is true, the displayed text comes from ContactUtils.formatPhone. The
        // stored contact keeps its raw value, and that raw value is what both listeners receive.
        String value = formatValue ? ContactUtils.formatPhone(contact.value) : contact.value;
        text.setText(value);
        int iconResId = ContactUtils.getIconResource(contact);
        // A resource id of 0 means there is no icon, and whatever image was already set stays in
        // place.
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        }
    }

    public void setOnContactClickListener(final ContactClickListener listener)
    {
        this.contactClickListener = listener;
    }

    public void setLongClickListener(final ContactLongClickListener l)
    {
        this.longClickListener = l;
    }

    public void setTopDividerVisible(boolean visible)
    {
        findViewById(R.id.contact_divider_top).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBottomDividerVisible(boolean visible)
    {
        findViewById(R.id.contact_divider_bottom).setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v)
    {
        if (contactClickListener != null) {
            contactClickListener.onContactClick(contact);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (longClickListener != null) {
            longClickListener.onContactLongClick(contact.value);
            // Returning true consumes the long press. With no listener set, false lets the
            // platform carry on with its default handling.
            return true;
        }
        return false;
    }
}
