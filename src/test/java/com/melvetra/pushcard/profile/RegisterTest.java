/*
 * Checks the five-step registration chain (phone, SMS code, gender, birth date, name) through
 * FlowTest's screen stack. The tests walk the chain from the profile page and check that each step
 * refuses wrong input. A number already registered through the client, followed by a second
 * signIn, plays a number used by another user. A fully registered number signs in to that user,
 * and a partly registered one resumes at the step that user reached. The chain also starts from
 * company and discount cards, which store where it began under Source.
 */
package com.melvetra.pushcard.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.profile.register.RegisterBirthDateActivity;
import com.melvetra.pushcard.profile.register.RegisterCodeActivity;
import com.melvetra.pushcard.profile.register.RegisterGenderActivity;
import com.melvetra.pushcard.profile.register.RegisterNameActivity;
import com.melvetra.pushcard.profile.register.RegisterPhoneNumberActivity;
import com.melvetra.pushcard.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The registration chain, step by step, as the user fills it in. */
public class RegisterTest extends FlowTest {

    /**
     * The number in the form the server stores. It is typed as 9001234567, without the +7.
     */
    private static final String TEL = "+79001234567";

    private ProfileManager profile() {
        return app.getProfileManager();
    }

    /**
     * The main screen is begun on the stack and the profile page is opened from the drawer, with
     * 300 ms for it to appear.
     */
    private PushcardMainActivity profilePage() {
        PushcardMainActivity main = begin(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        main.findViewById(R.id.drawer_menu_profile).performClick();
        runFor(300);
        return main;
    }

    /** Steps 1 and 2: the number, then the code the server sent to it. */
    private RegisterCodeActivity phoneAndCode(Activity from) {
        // Any screen with the register button can start the chain, whether the profile page or the
        // profile shown in the main screen.
        from.findViewById(R.id.profile_register_button).performClick();
        RegisterPhoneNumberActivity phone = next(RegisterPhoneNumberActivity.class);
        type(phone, R.id.register_number, "9001234567");
        menu(phone, R.id.action_next);
        RegisterCodeActivity code = next(RegisterCodeActivity.class);
        // The code is read from the test server, so this helper never has to know its value.
        type(code, R.id.register_code_edit_text, server.lastSmsCode(TEL));
        // Step 2 is returned, not step 3, because for a used number the code screen finishes
        // instead of starting the gender step.
        menu(code, R.id.action_next);
        return code;
    }

    @Test
    public void registrationFromTheProfileSignsTheUserIn() {
        signIn();
        PushcardMainActivity main = profilePage();
        // Before registration the signed-in part of the page is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.profile_signed_layout).getVisibility());
        phoneAndCode(main);

        RegisterGenderActivity gender = next(RegisterGenderActivity.class);
        // The step title counts from 1, so the gender screen is step 3 of 5.
        assertEquals("Шаг 3 из 5", gender.getSupportActionBar().getTitle().toString());
        // Tapping a gender moves on by itself, with no Next press.
        gender.findViewById(R.id.register_female_button).performClick();

        RegisterBirthDateActivity birth = next(RegisterBirthDateActivity.class);
        birth.findViewById(R.id.register_birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May, since months start at zero, so the field shows 15.05.1990.
        picker.updateDate(1990, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertEquals("15.05.1990", ((TextView) birth.findViewById(R.id.register_birth_date)).getText().toString());
        menu(birth, R.id.action_next);

        RegisterNameActivity name = next(RegisterNameActivity.class);
        type(name, R.id.register_name_text_view, "Анна");
        type(name, R.id.register_surname_text_view, "Петрова");
        // The last step uses action_done_white instead of Next.
        menu(name, R.id.action_done_white);
        waitFor(name::isFinishing);
        assertTrue(profile().isSignedIn());

        Profile held = serverProfile();
        assertEquals(TEL, held.tel);
        assertEquals("female", held.gender);
        assertEquals("1990-05-15", held.birthDate);
        assertEquals("Петрова", held.surname);
        // After all five steps the server profile no longer reports steps left to do.
        assertFalse(held.hasSteps);

        // Each step's OK closes the one below, back to the profile page, which shows the user.
        while (top() != main) {
            // back() asserts that each top screen is finishing, so a step that stays open fails
            // the loop.
            back();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_signed_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.profile_register_layout).getVisibility());
        assertEquals("Анна Петрова", ((TextView) main.findViewById(R.id.profile_username)).getText().toString());
    }

    @Test
    public void stepsRefuseWrongInput() {
        signIn();
        RegisterPhoneNumberActivity phone = begin(RegisterPhoneNumberActivity.class, new Intent(app, RegisterPhoneNumberActivity.class));
        type(phone, R.id.register_number, "900123");
        menu(phone, R.id.action_next);
        assertEquals("Неверный номер телефона", toast());
        runFor(300);
        // No SMS is sent for the refused six-digit number.
        assertEquals(null, server.lastSmsCode(TEL));

        type(phone, R.id.register_number, "9001234567");
        menu(phone, R.id.action_next);
        RegisterCodeActivity code = next(RegisterCodeActivity.class);
        assertEquals("Мы отправили код на номер +7 900 123-45-67",
                ((TextView) code.findViewById(R.id.register_code_description_text_view)).getText().toString());
        type(code, R.id.register_code_edit_text, "123");
        menu(code, R.id.action_next);
        assertEquals("Неверный код из СМС", toast());

        String sent = server.lastSmsCode(TEL);
        type(code, R.id.register_code_edit_text, sent.equals("99999") ? "11111" : "99999");
        menu(code, R.id.action_next);
        // A late answer to the previous test's page may show its own dialog first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Неверный код из СМС".equals(dialogMessage()));
        // A wrong code keeps the screen open.
        assertFalse(code.isFinishing());

        // The repeat button sends a new code, which then passes.
        code.findViewById(R.id.register_code_repeat_button).performClick();
        waitFor(() -> !sent.equals(server.lastSmsCode(TEL)) && "Код отправлен ещё раз".equals(dialogMessage()));
        type(code, R.id.register_code_edit_text, server.lastSmsCode(TEL));
        menu(code, R.id.action_next);
        RegisterGenderActivity gender = next(RegisterGenderActivity.class);
        // Next before a gender is tapped goes nowhere.
        menu(gender, R.id.action_next);
        // The test gives the gender screen 300 ms to act, then checks that it started nothing.
        runFor(300);
        assertNull(shadowOf(gender).getNextStartedActivity());
    }

    @Test
    public void usedNumberSignsInToItsUser() {
        signIn();
        // This registers the number fully for one user, and the next signIn starts as a different
        // user.
        registerThroughApi(TEL, 6);
        signIn();
        PushcardMainActivity main = profilePage();
        RegisterCodeActivity code = phoneAndCode(main);
        // For a fully registered number, the code screen finishes instead of opening the gender
        // step.
        waitFor(code::isFinishing);
        assertTrue(profile().isSignedIn());
        assertEquals("Анна", profile().getFirstName());
        assertEquals("female", profile().getGender());
        // Two backs close the code screen and then the phone screen, leaving the profile page,
        // which must show the existing user.
        back();
        back();
        assertEquals("Анна Петрова", ((TextView) main.findViewById(R.id.profile_username)).getText().toString());
    }

    @Test
    public void usedNumberResumesAtTheFurthestStepItsUserReached() {
        signIn();
        // A stopBefore of 4 covers phone, code and gender but not the birth date, so the chain
        // resumes at step 4.
        registerThroughApi(TEL, 4);
        signIn();
        phoneAndCode(profilePage());
        // The other user gave the gender, so the birth date comes next.
        RegisterBirthDateActivity birth = next(RegisterBirthDateActivity.class);
        // Resuming a step does not sign the user in.
        assertFalse(profile().isSignedIn());
        // The screen is finished by hand, because back() requires the top screen to be finishing.
        birth.finish();

        // Closed, the code step no longer acts on profile updates.
        back();
        // After that back, the code screen is on top again.
        RegisterCodeActivity code = (RegisterCodeActivity) top();
        code.finish();
        back();
        profile().refresh();
        runFor(500);
        // A refresh after the code screen has closed must not make it start another step.
        assertNull(shadowOf(code).getNextStartedActivity());

        // Started again later, the chain opens at the same step.
        PushcardMainActivity main = profilePage();
        main.findViewById(R.id.profile_register_button).performClick();
        next(RegisterBirthDateActivity.class);
    }

    @Test
    public void companyAndDiscountCardsStartRegistration() {
        signIn();
        PushCardApplication.dataManager.addFavorite("c1");
        // The server's clock moves on 22 days; 22L·24·3600·1000 = 1,900,800,000 ms, computed in
        // long.
        server.advanceClock(22L * 24 * 3600 * 1000);
        Intent card = new Intent(app, CompanyActivity.class).putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", "c1");
        CompanyActivity company = begin(CompanyActivity.class, card);
        waitFor(() -> company.findViewById(R.id.company_vip_activate) != null
                && company.findViewById(R.id.company_vip_activate).isShown());
        company.findViewById(R.id.company_vip_activate).performClick();
        next(RegisterPhoneNumberActivity.class);
        // Starting from the company card stores Brand as the source.
        assertEquals("Brand", CommonUtils.getPreferences(app).getString("Source", null));

        // The discount screen is begun on top of the still-open phone step, so the next() below
        // reads what the discount screen started.
        SingleDiscountActivity discount = begin(SingleDiscountActivity.class, new Intent(app, SingleDiscountActivity.class)
                .putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", "c1"));
        waitFor(() -> discount.findViewById(R.id.discount_vip_activate).isShown());
        discount.findViewById(R.id.discount_vip_activate).performClick();
        next(RegisterPhoneNumberActivity.class);
        // Starting from the discount card overwrites the source with Card.
        assertEquals("Card", CommonUtils.getPreferences(app).getString("Source", null));
    }
}
