/*
 * Walks the first launch from the launcher through the demo and interests picker to the main
 * screen, and checks what the picker saves. FlowTest's begin and next move from one screen to the
 * next and return the activity now shown. The first test turns two rows off and checks that Done
 * finishes the picker, marks the user started, starts the beacon service and keeps the remaining
 * interests. The second test clears the card types and checks that the picker's first row is then
 * a divider with no switch.
 */
package com.melvetra.pushcard.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.beacon.BeaconScanningService;
import com.melvetra.pushcard.demo.DemoActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.launch.LauncherActivity;
import com.melvetra.pushcard.profile.FlowTest;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.List;

import org.junit.Test;

/** The first launch: the demo, then the interests picker, then the main screen. */
public class SubscribeTest extends FlowTest {

    @Test
    public void demoLeadsToThePickerWhoseDoneSavesAndStartsTheApp() {
        begin(LauncherActivity.class, null);
        DemoActivity demo = next(DemoActivity.class);
        ((ViewPager) demo.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The demo is set to its third page (index 2) without animation, so the forward button
        // leads on to the picker.
        demo.findViewById(R.id.forwardButton).performClick();

        SubscribeActivity picker = next(SubscribeActivity.class);
        // The demo also asks for the notification policy access.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextScreen(demo).getAction());
        RecyclerView list = picker.findViewById(R.id.subscribe_list_view);
        // Every row starts on; "club" cards (row 2) and "sport" (row 7) are turned off.
        assertTrue(((SwitchCompat) row(list, 0).findViewById(R.id.subscribe_list_item_switch)).isChecked());
        // Tapping a row toggles its switch, so rows 2 and 7 end up off.
        row(list, 2).performClick();
        row(list, 7).performClick();
        // Time for the toggles to settle before Done is pressed.
        runFor(500);
        // Services started earlier are cleared, so getNextStartedService below sees the one
        // started by Done.
        shadowOf(app).clearStartedServices();
        menu(picker, R.id.action_done_white);

        next(PushcardMainActivity.class);
        assertTrue(picker.isFinishing());
        assertTrue(CommonUtils.getPreferences(app).getBoolean("com.melvetra.pushcard.preferences.IS_USER_STARTED", false));
        assertEquals(BeaconScanningService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After Done, 2 card types and 5 categories remain, none of them sport.
        Catalog held = PushCardApplication.dataManager.getInterests().result;
        assertEquals(2, held.getCardTypes().size());
        assertEquals(5, held.getCategories().size());
        for (Category category : held.getCategories()) {
            assertNotEquals("sport", category.id);
        }
    }

    @Test
    public void pickerWithoutCardTypesHasTheDividerFirst() {
        signIn();
        // the server offered no card types
        app.getSubscriptionManager().loadSubscriptions().result.getCardTypes().clear();
        // Clearing the card types in the loaded catalog before the picker opens leaves only
        // categories to list.
        SubscribeActivity picker = begin(SubscribeActivity.class, new Intent(app, SubscribeActivity.class));
        RecyclerView list = picker.findViewById(R.id.subscribe_list_view);
        List<Category> categories = app.getSubscriptionManager().getSubscriptions().getCategories();
        // One row per category plus the divider.
        assertEquals(categories.size() + 1, list.getAdapter().getItemCount());
        // The divider row has no switch, and the first category follows it at row 1.
        assertNull(row(list, 0).findViewById(R.id.subscribe_list_item_switch));
        TextView first = row(list, 1).findViewById(R.id.subscribe_list_item_text);
        assertEquals(categories.get(0).title, first.getText().toString());
    }
}
