/*
 * Search text is debounced on a Timer thread. Once it reaches the configured minimum length, the
 * query is stored and sent to the shared presenter as a first page. onCompaniesLoaded creates or
 * refills the CompanyListAdapter, starts logo loads, and installs a paging listener that asks for
 * the page after the last shown company. A star tap marks the company favorite at once and calls
 * addFavorite; onFavoriteChanged undoes the mark if that call fails. selectedCompany and
 * searchQuery carry state between these callbacks and the analytics events.
 */
package com.melvetra.pushcard.companies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.paging.listview.PagingListView;
import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.config.ConfigKeys;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.view.TextHolderView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keyword search over companies. Registers as a presenter view in onStart and unregisters in
 * onStop, so the screens above it keep their results. Results arrive in pages of PAGE_SIZE.
 */
public class SearchActivity extends BaseActivity implements CompanyListAdapter.OnStarClickListener, CompaniesPresenter.CompaniesView, ImageLoader.LoadListener {

    /**
     * Delay between the last keystroke and sending the query.
     */
    private static final long SEARCH_THRESHOLD_MS = 300;
    /**
     * A page with fewer than this many results tells the list there is nothing more to load.
     */
    private static final int PAGE_SIZE = 20;

    private CompaniesPresenter searchService;
    private ImageLoader imageLoader;
    private CompanyListAdapter adapter;

    private AppCompatEditText searchEditText;
    private TextHolderView nothingFoundView;
    private TextHolderView startView;
    private PagingListView resultList;
    private Handler handler;
    /**
     * Holds the pending search; cancelled in onDestroy.
     */
    private Timer timer = new Timer();

    private Company selectedCompany;

    private String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_search_layout);

        AppComponent app = (AppComponent) getApplication();
        imageLoader = app.getImageManager();
        searchService = app.getCompaniesManager();
        ConfigManager configManager = app.getConfigManager();

        int minQueryLength = 1;

        // The config value is unboxed to int. A null value throws NullPointerException, which
        // leaves the default of 1.
        try {
            minQueryLength = (int) configManager.getValue(ConfigKeys.getSearchKeys());
        } catch (NullPointerException e) {
            //by default minQueryLength = 1
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_grey);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsTracker.trackEvent(this, "Search");
        handler = new Handler(Looper.getMainLooper());

        nothingFoundView = findViewById(R.id.search_result_nothing_placeholder);
        nothingFoundView.setTexts(R.string.nothing_found_placeholder_title, R.string.nothing_found_placeholder_message);
        startView = findViewById(R.id.search_result_start_placeholder);
        startView.setTexts(R.string.search_start_placeholder_title, R.string.search_start_placeholder_message);
        resultList = findViewById(R.id.search_result_list_view);

        ImageButton clearButton = findViewById(R.id.search_clear_button);
        // Clearing the text also fires the TextWatcher, which after the delay hides the list and
        // shows the start view again.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                startView.setVisibility(View.VISIBLE);
                nothingFoundView.setVisibility(View.GONE);
            }
        });
        searchEditText = findViewById(R.id.search_edit_text);
        // Copied to a final local so the watcher's inner classes can capture it.
        final int minLength = minQueryLength;
        searchEditText.addTextChangedListener(new TextWatcher() {
            private final long debounceMillis = SEARCH_THRESHOLD_MS;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // A cancelled Timer cannot schedule again, so each keystroke replaces it. Typing
                // "cafe" quickly therefore cancels three pending tasks and sends one search.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread, so view changes go through the main-thread
                        // handler. The presenter call itself only hands work to its pool. Example
                        // with a minimum of 3: "ca" shows the start view, and "caf" searches.
                        if (editable.length() >= minLength) {
                            searchQuery = editable.toString();
                            searchService.searchCompanies(searchQuery, PAGE_SIZE, null);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startView.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            // Only fully cleared text closes the timed Search event with the last
                            // query and opens a new one. A short non-empty query does not.
                            if (editable.length() == 0) {
                                AnalyticsTracker.trackTimedEventWithProps(SearchActivity.this, "Search", buildEventParams());
                                AnalyticsTracker.trackEvent(SearchActivity.this, "Search");
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startView.setVisibility(View.VISIBLE);
                                    resultList.setVisibility(View.GONE);
                                    nothingFoundView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }, debounceMillis);
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // selectedCompany comes through getItem, which clamps the index to the last item.
                // The extra is read from getItemAt with the same index.
                selectedCompany = (Company) adapterView.getAdapter().getItem(i);
                AnalyticsTracker.trackTimedEventWithProps(SearchActivity.this, "Search", buildEventParams());
                Intent intent = new Intent(SearchActivity.this, SingleDiscountActivity.class);
                intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", adapter.getItemAt(i).companyId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", false);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered after every view field is set, because presenter callbacks touch those views.
        searchService.addView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once unregistered, this screen gets no results that arrive while it is stopped.
        searchService.removeView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending debounced search so none fires after the screen is gone.
        timer.cancel();
        AnalyticsTracker.trackTimedEventWithProps(this, "Search", buildEventParams());
        AnalyticsTracker.flush(this);
    }

    /**
     * The first non-empty result creates the adapter. After that, a first page replaces the items,
     * and any later page goes to onFinishLoading. An empty first page shows the nothing-found
     * view, and an empty later page just ends paging.
     */
    @Override
    public void onCompaniesLoaded(Result<List<Company>> result, boolean initialLoading) {
        if (result.isSuccess()) {
            if (result.result.size() > 0) {
                if (adapter == null) {
                    adapter = new CompanyListAdapter(SearchActivity.this, result.result);
                    adapter.setUseAltLogo(true);
                    adapter.setStarClickListener(SearchActivity.this);
                    resultList.setAdapter(adapter);
                } else if (initialLoading) {
                    adapter.setItems(result.result);
                } else {
                    resultList.onFinishLoading(true, result.result);
                    resultList.invalidate();
                }
                // Example: a full page of 20 keeps paging on, while 13 results turn it off.
                resultList.setHasMoreItems(result.result.size() >= PAGE_SIZE);
                for (Company company : result.result) {
                    // Loads run asynchronously. onImageLoaded stores each bitmap on its company
                    // and redraws the list.
                    imageLoader.loadImage(company, company.logoUrl, this);
                }
                resultList.setVisibility(View.VISIBLE);
                nothingFoundView.setVisibility(View.GONE);
            } else if (initialLoading){
                resultList.setVisibility(View.GONE);
                nothingFoundView.setVisibility(View.VISIBLE);
            } else {
                resultList.setHasMoreItems(false);
            }
            // Reinstalled after every successful result. It pages with the current searchQuery and
            // the last shown company's id as the cursor.
            resultList.setPagingableListener(new PagingListView.Pagingable() {
                @Override
                public void onLoadMoreItems() {
                    searchService.searchCompanies(searchQuery, PAGE_SIZE, adapter.getLastItem().companyId);
                }
            });
        } else {
            // Any failure, first page or later, ends in the error dialog.
            showErrorDialog(result.error);
        }
    }

    /**
     * The query is null until the first search has been sent.
     */
    private Map<String, Object> buildEventParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("Query", searchQuery);
        return params;
    }

    @Override
    public void onFavoriteChanged(Result<Boolean> result) {
        // Failure toggles selectedCompany back, undoing the flip made in onStarClicked before the
        // request. Success records the favorite and sends the company's discount value for its own
        // level, or 0 when it has no levels.
        if (!result.isSuccess()) {
            adapter.toggleFavorite(selectedCompany);
            adapter.notifyDataSetChanged();
            showErrorDialog(result.error);
        } else {
            AnalyticsUserProfile.setProfileIntProperty(SearchActivity.this, "Favorites", 1);
            if (selectedCompany != null && selectedCompany.discount != null) {
                Map<String, Object> item = new HashMap<>();
                item.put("Brand name", selectedCompany.title);
                int value = 0;
                if (selectedCompany.discount.hasLevels()) {
                    DiscountType type = selectedCompany.discount.level;
                    value = selectedCompany.discount.getValue(type);
                }
                item.put("Discount", value);
                AnalyticsTracker.trackEventWithProps(SearchActivity.this, "Brand to favorite", item);
            }
        }
    }

    /**
     * Left empty, so no loading state is shown between requests.
     */
    @Override
    public void onNoData() {

    }

    @Override
    public void onItemLoaded(final Result<CompanyDetail> result) {

    }

    @Override
    public void onImageLoaded(Object target, ImageType imageType, String url, Bitmap bitmap) {
        // Only logos are stored, but the list is redrawn for every image type.
        if (imageType.equals(ImageType.LOGO)) {
            ((Company) target).logoBitmap = bitmap;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStarClicked(Company company) {
        // Only non-favorites can be added here. Tapping a favorite shows a centered toast instead,
        // and no request is made.
        if (!company.favorite) {
            selectedCompany = company;

            adapter.toggleFavorite(company);
            adapter.notifyDataSetChanged();

            searchService.addFavorite(company.companyId);
        } else {
            Toast toast = new Toast(this);
            LayoutInflater inflater = getLayoutInflater();
            final View layout = inflater.inflate(R.layout.toast_center, null, false);
            // Takes the background of a default toast, so the custom layout looks like the system
            // toast.
            layout.setBackground(Toast.makeText(this, "", Toast.LENGTH_SHORT).getView().getBackground());
            TextView text = layout.findViewById(R.id.toast_message);
            text.setText(R.string.remove_from_favorites_toast);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }
}
