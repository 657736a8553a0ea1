package com.melvetra.pushcard.discount;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the discount tests: the card screen, the plan and favourites the server holds. */
public abstract class DiscountAppTest extends AppTest {

    @Before
    public void noPlanYet() {
        // The plan the main screen last read lives in a static; each test starts without one.
        PushCardApplication.currentSubscription = null;
    }

    protected Intent cardIntent(String companyId, boolean fromNotification) {
        return new Intent(app, SingleDiscountActivity.class)
                .putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", companyId)
                .putExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", fromNotification);
    }

    private ActivityController<SingleDiscountActivity> lastCard;

    /** Opens the company's discount card over the last one, which stops, and waits until it is drawn. */
    protected ActivityController<SingleDiscountActivity> card(String companyId, boolean fromNotification) {
        if (lastCard != null && !lastCard.get().isFinishing()) {
            lastCard.pause().stop();
        }
        ActivityController<SingleDiscountActivity> card =
                Robolectric.buildActivity(SingleDiscountActivity.class, cardIntent(companyId, fromNotification)).setup();
        waitFor(() -> shown(card.get(), R.id.container));
        return lastCard = card;
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the user's plan on the server and takes it as the app's current one, as the main screen does. */
    protected void plan(String type, String... activated) {
        PushCardApplication.currentSubscription =
                PushCardApplication.dataManager.setSubscription(type, "", Arrays.asList(activated)).result;
    }

    protected static List<String> favorites() {
        List<String> ids = new ArrayList<>();
        for (Company company : PushCardApplication.dataManager.getFavorites(50, null).result) {
            ids.add(company.companyId);
        }
        return ids;
    }
}
