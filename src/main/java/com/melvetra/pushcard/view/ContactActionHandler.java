/*
 * Turns a tapped contact into a platform intent chosen by its type. Phone numbers open the dialer,
 * email addresses go through a mail-app chooser, the messaging handle asks for confirmation before
 * launching its app, and web and social values open as links. onContactClick, registered on a
 * ContactView, is the only entry point; each private helper builds its own intent and starts it
 * through the stored activity. Each helper shows the same no_app toast when no app can handle the
 * request.
 */
package com.melvetra.pushcard.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Contact;
import com.melvetra.pushcard.entities.ContactType;

public class ContactActionHandler implements ContactView.ContactClickListener {

    /**
     * Serves as the Context for toasts and dialogs and as the launcher for every intent, so it
     * should be the activity that hosts the contact views.
     */
    private Activity activity;

    public ContactActionHandler(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onContactClick(Contact contact)
    {
        // The type is a plain string compared against each enum constant's toString. A type that
        // matches none of the eight branches is silently ignored, and the last four social types
        // all share openSocialLink.
        if (contact.type.equals( ContactType.TEL.toString() )) {
            dialNumber(contact.value);
        } else if (contact.type.equals( ContactType.EMAIL.toString() )) {
            sendEmail(contact.value);
        } else if (contact.type.equals( ContactType.SKYPE.toString() )) {
            openSkype(contact.value);
        } else if (contact.type.equals( ContactType.URL.toString() )) {
            openUrl(contact.value);
        } else if (contact.type.equals( ContactType.FACEBOOK.toString() )) {
            openSocialLink(contact.value);
        } else if (contact.type.equals( ContactType.VK.toString() )) {
            openSocialLink(contact.value);
        } else if (contact.type.equals( ContactType.LINKEDIN.toString() )) {
            openSocialLink(contact.value);
        } else if (contact.type.equals( ContactType.OK.toString() )) {
            openSocialLink(contact.value);
        }
    }

    private void sendEmail(String email)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        // EXTRA_EMAIL expects a String array, hence the single-element array holding the one
        // recipient.
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email });

        try {
            activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user still places the
     * call. Unlike the other helpers, any exception here ends in the toast, not just a missing
     * handler.
     */
    private void dialNumber(String number)
    {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel://" + number));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSkype(final String skypeName)
    {
        PackageManager pm = activity.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // what drives this check; the returned info itself is not used.
            pm.getPackageInfo("com.skype.raider", 0);
            // Skype is installed
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog);
            builder.setTitle(activity.getText( R.string.skype_dialog_title ));
            String message = activity.getString(R.string.skype_dialog_message, skypeName);
            builder.setMessage(message);
            builder.setPositiveButton(activity.getText( R.string.yes ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The skype: scheme opens the handle directly in the app. If resolution
                        // still fails, the toast shows and the dialog is closed explicitly.
                        intent.setData(Uri.parse("skype:" + skypeName));
                        activity.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                }
            });
            builder.setNegativeButton(activity.getText( R.string.no ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (PackageManager.NameNotFoundException e) {
            // Skype is not installed
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        intent.setData(Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSocialLink(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the same scheme normalization and launch as openUrl.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        intent.setData(Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

}
