/*
 * Shows nearby companies with promos in a list that loads in pages of 20 through
 * PromoRepository.loadNearby. A first page is requested with a null cursor when the location
 * service connects, on swipe-to-refresh and when the connection returns; scrolling to the end
 * requests the next page using the last company id as cursor. The appending flag decides whether
 * onNearbyLoaded replaces the rows or adds new ones after deduplication. Batches of one company's
 * promos arrive in onListLoaded and are put into that company's visible row. On pause, the deepest
 * reached position is sent to AnalyticsTracker.
 */
package com.melvetra.pushcard.promo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.location.LocationService;
import com.melvetra.pushcard.recycler.EndlessScrollListener;
import com.melvetra.pushcard.recycler.RecyclerItemAnimator;
import com.melvetra.pushcard.utils.DistanceUtils;
import com.melvetra.pushcard.view.TextHolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopPromosFragment extends BaseFragment implements ConnectionRestoreListener, ImageLoader.LoadListener,
        PromoRepository.PromoListCallback, PromoRepository.NearbyPromosCallback, PromoListAdapter.PositionListener,
        PromoListAdapter.PromoClickListener {

    /**
     * Assigned in the static initializer below.
     */
    public static final String TAG;

    private BaseActivity activity;

    private RecyclerView recyclerView;
    private PromoListAdapter adapter;
    private ProgressBar progressBar;
    private TextHolderView placeholder;

    private ImageLoader imageLoader;
    private PromoRepository promoRepository;

    private EndlessScrollListener scrollListener;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set by swipe-to-refresh and connection restore, and cleared by a successful first-page
     * result.
     */
    private boolean refreshing = false;
    private boolean hasMore = true;
    /**
     * True while a next-page request is pending; onNearbyLoaded uses it to choose between
     * appending and replacing.
     */
    private boolean appending = false;

    private boolean loadPending = false;

    /**
     * Reported as "Deep" in onPause and raised in onPositionChanged.
     */
    private int maxReachedPosition = 0;

    private Location location;

    private LocationService.LocationBinder locationBinder;
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceBound = true;
            // The binder is cast to the service's own LocationBinder type so its last location can
            // be read.
            locationBinder = (LocationService.LocationBinder) iBinder;

            // Loads with the service's fix, else with the last known location.
            reloadWithLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays until unbindService; only the dead service's binder is dropped.
            locationBinder = null;
        }
    };

    static {
        TAG = "f";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.activity = (BaseActivity) getActivity();

        // The menu stays hidden until onResume makes it visible.
        setHasOptionsMenu(false);
        setMenuVisibility(false);

        AppComponent app = (AppComponent) activity.getApplication();

        promoRepository = app.getPromoManager();
        // The list callback is removed in onPause and set again in onResume; the nearby callback
        // stays registered.
        promoRepository.setNearbyCallback(this);
        promoRepository.setListCallback(this);

        imageLoader = app.getImageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {

        View result = inflater.inflate(R.layout.top_promos_fragment, parent, false);

        recyclerView = (RecyclerView) result.findViewById(R.id.top_promos_listview);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);

        recyclerView.setItemAnimator(new RecyclerItemAnimator());
        recyclerView.setHasFixedSize(false);


        scrollListener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // hasMore is reset to true on each first-page result and is never set to false
                // here.
                if (hasMore) {
                    appending = true;

                    updateLocation();

                    // The adapter is null before the first result and getLastItem is null on an
                    // empty list; the resulting NullPointerException is printed and no request is
                    // sent.
                    try {
                        promoRepository.loadNearby(
                                20,
                                "personal",
                                adapter.getLastItem().companyId,
                                location);
                    }
                    catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
            }

        };
        recyclerView.addOnScrollListener(scrollListener);

        progressBar = (ProgressBar) result.findViewById(R.id.top_promos_loading);
        // The list stays hidden behind the spinner until onNearbyLoaded runs.
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        placeholder = (TextHolderView) result.findViewById(R.id.top_promos_placeholder);
        placeholder.setTexts(R.string.top_holder_title, R.string.top_holder_description);

        swipeRefresh = (SwipeRefreshLayout) result.findViewById(R.id.top_promos_swipe_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                reloadWithLocation();

                // Swiping stays disabled until onNearbyLoaded enables it again; appending is
                // cleared so the result replaces the rows.
                swipeRefresh.setEnabled(false);

                appending = false;
            }
        });

        return result;
    }

    private void updateLocation() {
        // Falls back to the last known location when unbound, disconnected, or when the service
        // has no fix yet.
        if (serviceBound && locationBinder != null && locationBinder.getLastLocation() != null) {
            location = locationBinder.getLastLocation();
        } else {
            location = DistanceUtils.getLastKnownLocation(getContext());
       }
    }

    private void reloadWithLocation() {
        updateLocation();
        // A null cursor asks for the first page.
        promoRepository.loadNearby(20, "personal", null, location);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.getSupportActionBar().setTitle(R.string.promo_top_title);
        activity.getSupportActionBar().setSubtitle(R.string.promo_top_subtitle);

        // Flags 0 bind without BIND_AUTO_CREATE, so onServiceConnected, and with it the first load
        // here, runs only once the service exists.
        getContext().bindService(new Intent(getContext(), LocationService.class), serviceConnection, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        // onPause removes it
        promoRepository.setListCallback(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();

        // serviceBound becomes true only in onServiceConnected, so this unbinds only after a
        // connection was reported.
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.getSupportActionBar().setTitle((CharSequence) null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops company promo batches from reaching onListLoaded while paused.
        promoRepository.removeListCallback(this);

        Map<String, Object> props = new HashMap<>();
        props.put("Deep", maxReachedPosition);

        AnalyticsTracker.trackEventWithProps(activity, "Offerwall view", props);
        AnalyticsTracker.flush(activity);
    }

    @Override
    public void onImageLoaded(Object source, ImageType imageType, String url, Bitmap result) {

        if (source instanceof Promo) {

            LocationWithPromo promo = (LocationWithPromo) source;

            imageType.equals(ImageType.LOGO);

            // updateItem ignores items not in the adapter's list.
            if (adapter != null) adapter.updateItem(promo);
        }
    }

    @Override
    public void openCompany(String companyId) {
        Intent i = new Intent(activity, CompanyActivity.class);
        i.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", companyId);
        i.putExtra("Source", "Offer wall");
        startActivity(i);
    }

    @Override
    public void openPromo(Promo promo) {
        Intent i = new Intent(activity, SinglePromoActivity.class);
        i.putExtra("com.melvetra.pushcard.EXTRA_PROMO_ID", promo.id);
        startActivity(i);
    }

    @Override
    public void onNearbyLoaded(Result<List<LocationWithPromo>> result) {

        // Each result, success or failure, ends the spinner and the refresh and enables swiping
        // again.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(true);

        if (result.isSuccess()) {

            if (!appending) {
                if (refreshing) refreshing = false;

                List<LocationWithPromo> resultList = result.result;

                resultList.size();
                StringBuilder sb = new StringBuilder();
                for (LocationWithPromo item : resultList) {
                    sb.append(item.title).append("\n");
                }
                Log.d("OUT", sb.toString());

                // The first result becomes the adapter's own list; later non-empty results replace
                // the rows, and an empty one keeps the old rows.
                if (adapter == null) {
                    adapter = new PromoListAdapter(activity, promoRepository, this, result.result, this, imageLoader);
                    recyclerView.setAdapter(adapter);

                } else {
                    if (resultList.size() != 0) {
                        adapter.clearItems();
                        adapter.addItems(resultList);

                        // Resets the endless listener's count and loading state so scrolling to
                        // the new end loads the next page.
                        scrollListener.setItemCount(resultList.size());
                        scrollListener.setLoading(false);
                    }
                }

                recyclerView.setVisibility(View.VISIBLE);

                new LinearLayoutManager(activity);

                hasMore = true;
                // The placeholder shows only when there are no rows.
                placeholder.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

            } else {
                // Appended page: skip items that are already shown
                List<LocationWithPromo> list = new ArrayList<>();
                for (LocationWithPromo item : result.result) {
                    // Uses LocationWithPromo.equals to skip companies already listed.
                    if (!adapter.getItems().contains(item)) list.add(item);
                }

                adapter.addItems(list);
                appending = false;

            }
        } else {
            // After a failure the placeholder appears only if no list was ever built.
            if (adapter == null) placeholder.setVisibility(View.VISIBLE);
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onConnectionRestored() {
        progressBar.setVisibility(View.VISIBLE);
        placeholder.setVisibility(View.GONE);

        updateLocation();
        // Reloads the first page; the result is handled as a replacement because only appending
        // decides the branch.
        promoRepository.loadNearby(20, "personal", null, location);

        refreshing = true;
    }

    @Override
    public void onPositionChanged(int position) {
        // Grows by one per bind at or past the current maximum, so with a maximum of 3 binding
        // position 7 gives 4 and binding position 1 changes nothing.
        if (position > maxReachedPosition - 1)
            maxReachedPosition ++;
    }

    @Override
    public void onListLoaded(String companyId, Result<List<Promo>> result) {

        List<LocationWithPromo> list = adapter.getItems();
        for (int i=0; i<list.size(); i++) {
            // Only the first row with this company id is handled; the method returns after it.
            if (companyId.equals(list.get(i).companyId)) {

                // A row that is off screen has no holder, so null comes back here.
                PromoListAdapter.PromoViewHolder holder = (PromoListAdapter.PromoViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                // A row off screen has no holder; a failed load keeps the pages.
                if (holder == null || !result.isSuccess()) return;

                // Replaces the pager's promos with the new list; the dots are left as they are
                // because they follow the total count, while the arrows follow the loaded count
                // and are recomputed.
                holder.pagerAdapter.setPromos(result.result);

                adapter.updateArrows(holder);

                return;
            }
        }
    }
}
