/*
 * Shows the profile screen: a registration prompt or the signed-in user's name, a notifications
 * switch, and a list of card types and categories the user can mark as interests. onCreate takes
 * the profile manager, subscription model and registration service from the application object and
 * registers this fragment with the first two, and onDestroy removes those registrations. Interests
 * load through the subscription model into onLoaded, and each toggle flips a favorite flag in the
 * held catalog and saves only the flagged entries. Notification settings load in onCreateView, and
 * the switch row appears only after onSettingsLoaded succeeds.
 */
package com.melvetra.pushcard.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.CardType;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;
import com.melvetra.pushcard.profile.edit.ProfileEditInfoActivity;
import com.melvetra.pushcard.profile.register.RegisterService;
import com.melvetra.pushcard.subscribe.InterestsAdapter;
import com.melvetra.pushcard.subscribe.SubscribeModel;
import com.melvetra.pushcard.subscribe.ToggleListener;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile view
 */
public class ProfileFragment extends BaseFragment
        implements ConnectionRestoreListener, ProfileManager.ProfileUpdateListener, ProfileManager.ProfileDataListener,
        SubscribeModel.SubscribeListener, ToggleListener, InterestsAdapter.FooterClickListener {

    public static final String TAG = "b";

    private TextView usernameView;

    private RecyclerView interestsList;
    private InterestsAdapter interestsAdapter;

    private Catalog interests;
    private View notificationLayout;

    private BaseActivity activity;
    private SwitchCompat notificationSwitch;
    private ProfileManager profileManager;
    private SubscribeModel subscriptionManager;
    private ProgressBar progressBar;

    private RegisterService registrationNavigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity)getActivity();
        AppComponent app = (AppComponent) activity.getApplication();
        profileManager = app.getProfileManager();
        // The update listener is added before refresh() is called, so a profile update from that
        // call can reach onProfileUpdated.
        profileManager.addUpdateListener(this);
        profileManager.refresh();
        profileManager.addDataListener(this);

        registrationNavigator = app.getRegisterManager();

        subscriptionManager = app.getSubscriptionManager();
        subscriptionManager.addListener(this);

        // Replaced by the loaded catalog when onLoaded succeeds.
        interests = new Catalog(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        final boolean signedIn = profileManager.isSignedIn();
        // The register layout shows only when signed out and the signed layout only when signed
        // in; refreshView applies the same rule later.
        view.findViewById(R.id.profile_register_layout).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.profile_signed_layout).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        usernameView = (TextView) view.findViewById(R.id.profile_username);

        interestsList = (RecyclerView) view.findViewById(R.id.profile_interests_list);
        interestsList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        interestsList.setLayoutManager(llm);
        interestsList.setItemAnimator(new DefaultItemAnimator());
        interestsList.setNestedScrollingEnabled(true);

        progressBar = (ProgressBar) view.findViewById(R.id.profile_loading);

        notificationSwitch = (SwitchCompat) view.findViewById(R.id.profile_notification_switch);
        profileManager.loadSettings();
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Acts only when the new state differs from the manager's, so the setChecked calls
                // in onSettingsLoaded and onNotificationUpdated, which copy the manager's state,
                // send nothing back; true is sent as 1 and false as 0.
                if (checked != profileManager.isNotificationsEnabled()) {
                    profileManager.setNotifications(checked ? 1 : 0);
                }
            }
        });

        notificationLayout = view.findViewById(R.id.profile_notification_layout);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row toggles the switch, which then goes through the
                // listener above.
                notificationSwitch.setChecked(!notificationSwitch.isChecked());
            }
        });
        notificationLayout.setVisibility(View.GONE);

        ((Button) view.findViewById(R.id.profile_register_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class nextStep = registrationNavigator.getNextStep(activity);
                // Records the profile screen under the "Source" preference before starting the
                // registration step the registration service returns.
                CommonUtils.getPreferences(activity).edit().putString("Source", "Profile").apply();
                Intent intent = new Intent(activity, nextStep);
                startActivityForResult(intent, 1);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes for every request and result code, so the sign-in layouts follow the manager's
        // state after the registration step returns.
        refreshView();
    }

    private void refreshView() {
        boolean signedIn = profileManager.isSignedIn();
        // If the view is already gone, getView() returns null and the resulting
        // NullPointerException is caught and printed, so nothing is updated.
        try {
            getView().findViewById(R.id.profile_register_layout).setVisibility(signedIn ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.profile_signed_layout).setVisibility(signedIn ? View.VISIBLE : View.GONE);
            String fullName = profileManager.getFirstName() + " " + profileManager.getLastName();
            usernameView.setText(fullName);
            subscriptionManager.refresh();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.getSupportActionBar().setTitle(R.string.profile);
        activity.getSupportActionBar().setSubtitle("");
        // The list stays invisible and the progress bar visible until onLoaded answers the refresh
        // started here.
        interestsList.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        subscriptionManager.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The edit menu is enabled only for a signed-in user; onPause hides it again.
        if (profileManager.isSignedIn()) {
            refreshView();
            setHasOptionsMenu(true);
            setMenuVisibility(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setMenuVisibility(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptionManager.removeListener(this);
        profileManager.removeUpdateListener(this);
        profileManager.removeDataListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            startActivity(new Intent(getContext(), ProfileEditInfoActivity.class));
        }
        // Consumes every item, including ones other than edit.
        return true;
    }

    @Override
    public void onLoaded(Result<Catalog> result) {
        // The progress bar is hidden on failure too; on success a new adapter is built for the
        // loaded catalog, with this fragment receiving its toggles and footer clicks.
        progressBar.setVisibility(View.GONE);
        if (result.isSuccess()) {
            getView().findViewById(R.id.profile_interests_header).setVisibility(View.VISIBLE);
            interestsList.setVisibility(View.VISIBLE);
            interests = result.result;

            interestsAdapter = new InterestsAdapter(activity, interests, this, true);
            interestsAdapter.setFooterClickListener(this);
            interestsList.setAdapter(interestsAdapter);
        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onSaved(Result<Boolean> result) {
        if (!result.isSuccess()) {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onItemToggled(int position, boolean isChecked) {
        // Adapter positions list card types first, then one extra slot, then categories: with 3
        // card types, position 2 is card type 2 and position 4 is category 4 - 3 - 1 = 0.
        if (interests.getCardTypes().size() <= position) {
            int discountPosition = (position - interests.getCardTypes().size() - 1);
            Category discount = interests.getCategories().get(discountPosition);
            discount.favorite = isChecked;
        } else {
            CardType interest = interests.getCardTypes().get(position);
            interest.favorite = isChecked;
        }

        // The adapter gets the updated catalog, and the whole favorite set is saved, not only the
        // toggled item.
        interestsAdapter.setSubscriptions(interests);
        subscriptionManager.saveSubscriptions(buildSelectedInterests());
    }

    /**
     * Builds a new catalog holding only the favorite categories and card types, in their original
     * order; the lists hold the same objects as interests.
     */
    private Catalog buildSelectedInterests() {
        Catalog selected = new Catalog();
        List<Category> categories = new ArrayList<>();
        for (Category item : interests.getCategories()) {
            if (item.favorite) {
                categories.add(item);
            }
        }
        selected.setCategories(categories);
        List<CardType> cardTypes = new ArrayList<>();
        for (CardType item : interests.getCardTypes()) {
            if (item.favorite) {
                cardTypes.add(item);
            }
        }
        selected.setCardTypes(cardTypes);
        return selected;
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onProfileUpdated() {
        refreshView();
    }

    @Override
    public void onSettingsLoaded(Result<NoticeSettings> result) {
        if (result.isSuccess()) {
            notificationLayout.setVisibility(View.VISIBLE);
            notificationSwitch.setChecked(profileManager.isNotificationsEnabled());
        }
    }

    @Override
    public void onNotificationUpdated(Result<Boolean> result) {
        // Resets the switch to the manager's state on failure as well as success, so it shows that
        // state after every update.
        notificationSwitch.setChecked(profileManager.isNotificationsEnabled());
        if (!result.isSuccess()) {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onFooterClick() {
        String url = CommonUtils.getPreferences(activity)
                .getString("com.melvetra.pushcard.preferences.TERMS_OF_USE", null);
        if (url != null) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW);
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            browseIntent.setData(Uri.parse(url));
            try {
                activity.startActivity(browseIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionRestored() {
        // Reloads profile, notice settings and interests once the connection returns, showing the
        // progress bar until onLoaded hides it.
        progressBar.setVisibility(View.VISIBLE);
        profileManager.refresh();
        profileManager.loadSettings();
        subscriptionManager.refresh();
    }
}
