package com.melvetra.pushcard.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.entities.Profile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Walks screens as the system does: a started screen opens on top and pauses the one below; a
 * finished one hands its result down and the one below resumes.
 */
public abstract class FlowTest extends AppTest {

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> starts = new ArrayList<>();

    /** The user has allowed location, so the main screen asks nothing on top of the flow. */
    @Before
    public void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected <T extends Activity> T begin(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        starts.add(intent);
        return controller.get();
    }

    protected Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Opens the screen the top one started, which must be of this class. */
    protected <T extends Activity> T next(Class<T> screen) {
        Intent intent = nextScreen(top());
        assertEquals(screen.getName(), intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString());
        screens.get(screens.size() - 1).pause();
        return begin(screen, intent);
    }

    /** The top screen, which must have finished, hands its result to the one below and is destroyed. */
    protected Activity back() {
        Activity closing = top();
        assertTrue(closing.isFinishing());
        ActivityController<? extends Activity> closed = screens.remove(screens.size() - 1).pause();
        Intent start = starts.remove(starts.size() - 1);
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        shadowOf(below.get()).receiveResult(start, shadowOf(closing).getResultCode(), shadowOf(closing).getResultIntent());
        if (!below.get().isFinishing()) {
            below.resume();
        }
        closed.stop().destroy();
        return below.get();
    }

    protected static void menu(Activity activity, int item) {
        assertTrue(shadowOf(activity).clickMenuItem(item));
    }

    /** Types into the field, which takes the focus. */
    protected static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
        shadowOf(activity).setCurrentFocus(activity.findViewById(field));
    }

    /** The row at this position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        runFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The profile the server holds for this token. */
    protected static Profile serverProfile() {
        return PushCardApplication.dataManager.getProfile().result;
    }

    /** Registers the number with all steps through the client, stopping before the given step (1-5). */
    protected void registerThroughApi(String tel, int stopBefore) {
        PushCardApplication.dataManager.registerPhone(tel);
        PushCardApplication.dataManager.registerCode(server.lastSmsCode(tel));
        if (stopBefore > 3) {
            PushCardApplication.dataManager.registerGender("female");
        }
        if (stopBefore > 4) {
            PushCardApplication.dataManager.registerBirthDate(new hirondelle.date4j.DateTime("1990-05-15"));
        }
        if (stopBefore > 5) {
            PushCardApplication.dataManager.registerName("Анна", "Петрова");
        }
    }
}
