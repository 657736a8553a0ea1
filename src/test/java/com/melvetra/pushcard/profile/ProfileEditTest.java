/*
 * Checks how a registered, signed-in user edits the profile and changes the phone number with SMS
 * confirmation. openEdit registers a user through the client, refreshes the profile manager, waits
 * until it holds the name, marks the user signed in, and begins the edit screen on FlowTest's
 * screen stack. The tests type into fields, pick a date and a gender, press menu actions, and
 * compare the screen and the server's profile. The phone change goes from the edit screen to the
 * phone screen and then the SMS screen, and back again.
 */
package com.melvetra.pushcard.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.profile.edit.ProfileEditInfoActivity;
import com.melvetra.pushcard.profile.edit.ProfileEditPhoneActivity;
import com.melvetra.pushcard.profile.edit.ProfileEditSmsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user edits the profile. */
public class ProfileEditTest extends FlowTest {

    /**
     * This is the number in the form the server stores. It is typed as the ten digits 9007654321,
     * without the +7.
     */
    private static final String NEW_TEL = "+79007654321";

    private ProfileEditInfoActivity openEdit() {
        signIn();
        // A stopBefore of 6 passes all three optional steps, so the user is female, born
        // 1990-05-15, and named Анна Петрова.
        registerThroughApi("+79001234567", 6);
        app.getProfileManager().refresh();
        // Refresh answers asynchronously, so the screen opens only once the manager holds the
        // registered first name.
        waitFor(() -> "Анна".equals(app.getProfileManager().getFirstName()));
        app.getProfileManager().setSignedIn(true);
        return begin(ProfileEditInfoActivity.class, new Intent(app, ProfileEditInfoActivity.class));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editSavesNameSurnameBirthDateAndGender() {
        ProfileEditInfoActivity edit = openEdit();
        assertEquals("Петрова", text(edit, R.id.profile_edit_surname));
        // The birth date shows as day.month.year, and the stored "female" shows as Женский.
        assertEquals("15.05.1990", text(edit, R.id.profile_edit_birth));
        assertEquals("Женский", text(edit, R.id.profile_edit_gender));

        // The server refuses an empty name.
        type(edit, R.id.profile_edit_name, "");
        // action_done_grey is the save action of both edit screens here.
        menu(edit, R.id.action_done_grey);
        // The refusal comes back from the server, so the test waits for the dialog instead of
        // checking at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Введите имя", dialogMessage());
        // A refused save leaves the screen open.
        assertFalse(edit.isFinishing());

        type(edit, R.id.profile_edit_name, "Мария");
        type(edit, R.id.profile_edit_surname, "Иванова");
        edit.findViewById(R.id.profile_edit_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so (1985, 0, 2) is 2 January 1985, stored as
        // 1985-01-02.
        picker.updateDate(1985, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        edit.findViewById(R.id.profile_edit_gender).performClick();
        ListView genders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 of the gender list is Мужской, which is stored as male.
        genders.performItemClick(genders.getAdapter().getView(0, null, genders), 0, 0);
        assertEquals("Мужской", text(edit, R.id.profile_edit_gender));
        menu(edit, R.id.action_done_grey);
        // The screen finishes once the save has gone through, so the server's profile is read only
        // after this point.
        waitFor(edit::isFinishing);

        Profile held = serverProfile();
        assertEquals("Мария", held.name);
        assertEquals("Иванова", held.surname);
        assertEquals("1985-01-02", held.birthDate);
        assertEquals("male", held.gender);
        assertEquals("Мария", app.getProfileManager().getFirstName());
        // getYear gives an Integer, and the cast makes assertEquals compare numbers rather than
        // objects.
        assertEquals(1985, (int) app.getProfileManager().getBirthDate().getYear());
    }

    @Test
    public void phoneChangeIsConfirmedBySms() {
        ProfileEditInfoActivity edit = openEdit();
        edit.findViewById(R.id.profile_edit_phone_button).performClick();
        ProfileEditPhoneActivity phone = next(ProfileEditPhoneActivity.class);
        // Six digits are refused on the spot with a toast.
        type(phone, R.id.profile_edit_phone_number, "900765");
        menu(phone, R.id.action_next);
        assertEquals("Неверный номер телефона", toast());
        type(phone, R.id.profile_edit_phone_number, "9007654321");
        menu(phone, R.id.action_next);

        ProfileEditSmsActivity sms = next(ProfileEditSmsActivity.class);
        // The entered number is echoed in spaced form with the +7 prefix.
        assertEquals("Мы отправили код на номер +7 900 765-43-21", text(sms, R.id.profile_edit_code_description_text_view));
        // The first code is kept, so the repeat button must be seen to replace it.
        String first = server.lastSmsCode(NEW_TEL);
        sms.findViewById(R.id.profile_edit_code_repeat_button).performClick();
        // Both the new code and the dialog arrive asynchronously, so the test waits for both
        // together.
        waitFor(() -> !first.equals(server.lastSmsCode(NEW_TEL)) && ShadowDialog.getLatestDialog() != null
                && "Код отправлен ещё раз".equals(dialogMessage()));

        // A three-digit code is refused with a toast. A wrong five-digit code is refused later in
        // a dialog.
        type(sms, R.id.profile_edit_code_edit_text, "123");
        menu(sms, R.id.action_done_grey);
        assertEquals("Неверный код из СМС", toast());
        String code = server.lastSmsCode(NEW_TEL);
        // This picks a five-digit code sure to be wrong: 99999, or 11111 when the sent code is
        // 99999.
        type(sms, R.id.profile_edit_code_edit_text, code.equals("99999") ? "11111" : "99999");
        menu(sms, R.id.action_done_grey);
        waitFor(() -> "Неверный код из СМС".equals(dialogMessage()));

        // Only the code the server last sent is accepted.
        type(sms, R.id.profile_edit_code_edit_text, code);
        menu(sms, R.id.action_done_grey);
        waitFor(sms::isFinishing);
        assertEquals(NEW_TEL, serverProfile().tel);
        // The first back closes the SMS screen and hands its result to the phone screen. That
        // screen must then be finishing, as the second back requires, which leaves the edit screen
        // on top.
        back();
        back();
        // On return, the edit screen shows the new number with the code in brackets.
        assertEquals("+7 (900) 765-43-21", text(edit, R.id.profile_edit_phone));
    }
}
