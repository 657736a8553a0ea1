/*
 * Checks the profile page of a registered, signed-in user on the main screen. The test registers
 * through the client, marks the user signed in, stores a terms link without its scheme, and opens
 * the page from the drawer. It then taps interest rows and the notification row, checking after
 * each that the server holds the change. It ends with the intents started by the terms row and by
 * the edit menu.
 */
package com.melvetra.pushcard.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.profile.edit.ProfileEditInfoActivity;
import com.melvetra.pushcard.utils.CommonUtils;

import org.junit.Test;

/** The profile page of a signed-in user. */
public class ProfileTest extends FlowTest {

    @Test
    public void profilePageSavesInterestsAndNotificationsAndOpensTermsAndEdit() {
        signIn();
        registerThroughApi("+79001234567", 6);
        // Without this flag the page would be checked in its signed-out form.
        app.getProfileManager().setSignedIn(true);
        // The link is stored without a scheme, and the page opens it with http in front, as
        // checked below.
        CommonUtils.getPreferences(app).edit()
                .putString("com.melvetra.pushcard.preferences.TERMS_OF_USE", "localhost:8642/labels/terms").apply();
        PushcardMainActivity main = begin(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        main.findViewById(R.id.drawer_menu_profile).performClick();

        // 3 card types, a divider, 6 categories and the terms footer.
        runFor(300);
        // The list loads asynchronously, so the test waits below for its full count.
        RecyclerView list = main.findViewById(R.id.profile_interests_list);
        // 3 + 1 + 6 + 1 = 11 rows: card types at 0 to 2, the divider at 3, categories at 4 to 9,
        // and the terms footer at 10.
        waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_signed_layout).getVisibility());
        waitFor(() -> "Анна Петрова".equals(((TextView) main.findViewById(R.id.profile_username)).getText().toString()));

        // Card type "bonus" (row 1) and category "books" (row 5) are switched on.
        row(list, 1).performClick();
        // Row 5 is the second category, books; row 1 was the second card type, bonus.
        row(list, 5).performClick();
        // Each tap saves on its own, so the test waits until the server holds exactly one card
        // type and one category.
        waitFor(() -> {
            Catalog held = PushCardApplication.dataManager.getInterests().result;
            return held.getCardTypes().size() == 1 && held.getCategories().size() == 1;
        });
        Catalog held = PushCardApplication.dataManager.getInterests().result;
        assertEquals("bonus", held.getCardTypes().get(0).id);
        assertEquals("books", held.getCategories().get(0).id);

        // Notifications start on; a tap on the row turns them off on the server.
        waitFor(() -> main.findViewById(R.id.profile_notification_layout).isShown());
        // The row toggles the setting, and it starts on.
        main.findViewById(R.id.profile_notification_layout).performClick();
        // discountNotify of 0 is the off state on the server.
        waitFor(() -> PushCardApplication.dataManager.getSettings().result.discountNotify == 0);

        // Row 10 is the terms footer.
        row(list, 10).performClick();
        Intent terms = nextScreen(main);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The stored link now has http in front of it.
        assertEquals("http://localhost:8642/labels/terms", terms.getDataString());

        // The edit action starts ProfileEditInfoActivity on top of the main screen.
        menu(main, R.id.action_edit);
        assertEquals(ProfileEditInfoActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }
}
