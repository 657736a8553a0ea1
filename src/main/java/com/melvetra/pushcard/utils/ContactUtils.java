/*
 * Picks a red icon resource for a contact's type and formats phone digit strings by fixed
 * character positions into a parenthesised area code and dashed number.
 */
package com.melvetra.pushcard.utils;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Contact;
import com.melvetra.pushcard.entities.ContactType;

public final class ContactUtils {

    /**
     * Compares the type string to each ContactType's toString. An unmatched type returns 0, which
     * callers must treat as no icon, and a null type throws.
     */
    public static int getIconResource(Contact contact) {
        if (contact.type.equals(ContactType.TEL.toString())) {
            return R.mipmap.ic_phone_red;
        }
        if (contact.type.equals(ContactType.SKYPE.toString())) {
            return R.mipmap.ic_skype_red;
        }
        if (contact.type.equals(ContactType.EMAIL.toString())) {
            return R.mipmap.ic_email_red;
        }
        if (contact.type.equals(ContactType.URL.toString())) {
            return R.mipmap.ic_website_red;
        }
        return 0;
    }

    public static String formatPhone(String phoneNumber){
        StringBuilder builder = new StringBuilder();
        // Any '+' selects the international layout, which takes the first two chars as the country
        // part: "+15551234567" becomes "+1 (555) 123-4567". Otherwise "5551234567" becomes "(555)
        // 123-4567". Inputs shorter than 8 or 6 chars respectively throw
        // StringIndexOutOfBoundsException.
        if (phoneNumber.contains("+")){
            builder
                    .append(phoneNumber.substring(0, 2))
                    .append(" ")
                    .append("(")
                    .append(phoneNumber.substring(2, 5))
                    .append(")")
                    .append(" ")
                    .append(phoneNumber.substring(5, 8))
                    .append("-")
                    .append(phoneNumber.substring(8));
        }else{
            builder.append("(")
                    .append(phoneNumber.substring(0,3))
                    .append(")")
                    .append(" ")
                    .append(phoneNumber.substring(3,6))
                    .append("-")
                    .append(phoneNumber.substring(6));
        }
        return builder.toString();
    }
}
