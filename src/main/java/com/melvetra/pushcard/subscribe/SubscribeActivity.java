/*
 * Lets the user choose card types and categories of interest and saves each change through the
 * shared subscription model. onCreate registers the activity as a model listener, takes the
 * model's cached catalog, marks every entry as a favorite and shows it through an InterestsAdapter
 * with no footer. Each toggle updates the catalog entry in place and saves the current selection.
 * The Done action sets finishRequested and saves again, and onSaved opens the main screen only
 * while that flag is set.
 */
package com.melvetra.pushcard.subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.beacon.BeaconScanningService;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.CardType;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.location.LocationService;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends BaseActivity
        implements SubscribeModel.SubscribeListener, ToggleListener {

    private SubscribeModel model;
    /**
     * Set by the Done action and cleared by a failed save; while it is false, successful saves
     * leave the user on this screen.
     */
    private boolean finishRequested = false;
    /**
     * The object returned by the model, also handed to the adapter, so favorite flags changed here
     * are seen by both.
     */
    private Catalog subscriptions;
    private RecyclerView recyclerView;

    @Override
    protected boolean requiresDiscountCheck() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.subscribe_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The application must implement AppComponent or this cast throws.
        model = ((AppComponent) getApplication()).getSubscriptionManager();
        model.addListener(this);
        subscriptions = model.getSubscriptions();

        showAllSelected();
    }

    /**
     * Starts with every entry selected, so all switches are on at first; nothing is saved until a
     * toggle or Done.
     */
    private void showAllSelected() {
        for (CardType c : subscriptions.getCardTypes()) {
            c.favorite = true;
        }

        for (Category c : subscriptions.getCategories()) {
            c.favorite = true;
        }
        // Passing false hides the terms footer, so only card type, divider and category rows
        // appear.
        InterestsAdapter adapter = new InterestsAdapter(this, subscriptions, this, false);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_white, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        int id = item.getItemId();
        if (id == R.id.action_done_white) {
            Catalog selected = collectSelected();
            // Set before saving so that the onSaved following this save launches the main screen.
            finishRequested = true;
            // If nothing is selected, the whole catalog is saved instead of an empty selection.
            if (selected.isEmpty()) {
                saveSubscriptions(subscriptions);
            }
            else {
                saveSubscriptions(selected);
            }
            result = true;
        }

        return !result ? super.onOptionsItemSelected(item) : result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the model, obtained from the application, from calling back into a
        // destroyed activity.
        model.removeListener(this);
    }

    @Override
    public void onItemToggled(int position, boolean checked) {

        // Mirrors the adapter layout: rows past the card types are categories, offset by one for
        // the divider. For example, 3 card types and position 5 give category 1, while position 3,
        // the divider, gives -1 and is ignored.
        if (subscriptions.getCardTypes().size() <= position) {
            // discount rows follow the categories and the divider row
            int discountIndex = position - subscriptions.getCardTypes().size() - 1;
            if (discountIndex >= 0 && discountIndex < subscriptions.getCategories().size()) {
                subscriptions.getCategories().get(discountIndex).favorite = checked;
            }
        } else {
            subscriptions.getCardTypes().get(position).favorite = checked;
        }

        // Each toggle saves the whole current selection; with finishRequested false, a successful
        // save changes nothing on screen.
        saveSubscriptions(collectSelected());
    }

    /**
     * Loading progress and load results are not shown on this screen.
     */
    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(Result<Catalog> result) {

    }

    @Override
    public void onSaved(Result<Boolean> result) {
        // A failed save clears finishRequested, so only a successful Done opens the main screen.
        if (result.isSuccess()) {
            if (finishRequested) {
                launchMain();
            }
        } else {
            finishRequested = false;
            showErrorDialog(result.error);
        }
    }

    private void saveSubscriptions(Catalog catalog) {
        model.saveSubscriptions(catalog);
    }

    private void launchMain() {

        // Both flags are written with apply, which stores them asynchronously.
        prefs.edit()
                .putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).putBoolean("com.melvetra.pushcard.preferences.IS_USER_STARTED", true)
                .apply();

        finish();
        startService(new Intent(this, BeaconScanningService.class));
        Intent intent = new Intent(this, PushcardMainActivity.class);
        // The main activity receives the extras copied from the intent that opened this screen.
        LocationService.copyExtras(getIntent(), intent);
        startActivity(intent);
    }

    /**
     * Builds a new catalog holding the same entry objects whose favorite flag is set, in catalog
     * order; both lists are empty when nothing is selected.
     */
    private Catalog collectSelected() {
        Catalog selected = new Catalog();
        List<Category> categories = new ArrayList<Category>();
        List<CardType> cardTypes = new ArrayList<CardType>();

        for (Category category : subscriptions.getCategories()) {
            if (category.favorite) {
                categories.add(category);
            }
        }
        selected.setCategories(categories);

        for (CardType cardType : subscriptions.getCardTypes()) {
            if (cardType.favorite) {
                cardTypes.add(cardType);
            }
        }
        selected.setCardTypes(cardTypes);

        return selected;
    }
}
