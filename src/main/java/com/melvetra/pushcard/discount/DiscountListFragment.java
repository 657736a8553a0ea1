/*
 * Fetches discount pages from the shared data source and shows them in a paging list with
 * pull-to-refresh, company logos and favorite stars. onCreate asks for the first page. Each
 * onDiscountsLoaded either builds the adapter or appends to it, and the paging listener asks for
 * the next page using the last item's company id. The refreshing flag, set by a swipe or a
 * restored connection, makes the next successful page replace the list instead of extending it.
 * Star taps flip the star at once, and onFavoriteChanged then confirms or undoes the change.
 */
package com.melvetra.pushcard.discount;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.paging.listview.PagingListView;
import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.companies.CompaniesPresenter;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.view.TextHolderView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows discounts in a paged list, loaded 20 at a time from the shared discount source. It
 * registers with both the discount source and the companies presenter here and unregisters from
 * both in onDestroy().
 */
public class DiscountListFragment extends BaseFragment implements CompaniesPresenter.CompaniesView, ConnectionRestoreListener,
        DiscountAdapter.OnStarClickListener, DiscountDataSource.DiscountListener, ImageLoader.LoadListener {

    public static BaseFragment newInstance() {
        return new DiscountListFragment();
    }

    private BaseActivity hostActivity;

    private DiscountDataSource discountSource;
    private CompaniesPresenter companyService;
    private ImageLoader imageLoader;

    private DiscountAdapter adapter;

    private ProgressBar loadingBar;
    private View contentView;
    private SwipeRefreshLayout swipeRefresh;
    private TextHolderView textHolder;
    private PagingListView allList;

    /**
     * Discount whose star was flipped before the server answered. It is cleared once
     * onFavoriteChanged reports back.
     */
    private Discount pendingFavorite;
    private boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later callbacks use this cast activity as their context, so the host must be a
        // BaseActivity and its application an AppComponent.
        hostActivity = (BaseActivity) getActivity();
        AppComponent appComponent = ((AppComponent) hostActivity.getApplication());
        discountSource = appComponent.getDiscountDataSource();
        discountSource.addListener(this);
        // Requests the first page of 20 with a null location. The rows arrive later in
        // onDiscountsLoaded.
        discountSource.loadDiscounts(20, null, "all");

        companyService = appComponent.getCompaniesManager();
        companyService.addView(this);
        imageLoader = appComponent.getImageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discount_fragment, container, false);

        contentView = view.findViewById(R.id.discount_content);
        loadingBar = (ProgressBar) view.findViewById(R.id.discount_loading);

        allList = (PagingListView) view.findViewById(R.id.discount_all_list);
        allList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(hostActivity, CompanyActivity.class);
                // Opens the company screen for the tapped row, passing its company id and naming
                // the discount list as the source.
                intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", adapter.getDiscount(position).company.companyId);
                intent.putExtra("Source", "Discount list");
                startActivity(intent);
            }

        });

        textHolder = (TextHolderView) view.findViewById(R.id.discount_text_holder);
        textHolder.setTexts(R.string.discount_history_holder_title, R.string.discount_history_holder_description);

        // Content stays hidden behind the progress bar until the first onDiscountsLoaded swaps the
        // two.
        contentView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.discount_swipe_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe stays disabled until onDiscountsLoaded turns it back on, so a second pull
                // cannot start another load in the meantime. refreshing makes that result replace
                // the current rows.
                refreshing = true;
                discountSource.loadDiscounts(20, null, "all");
                swipeRefresh.setEnabled(false);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in onCreate.
        discountSource.removeListener(this);
        companyService.removeView(this);
        AnalyticsTracker.flush(hostActivity);
    }

    // START callbacks

    @Override
    public void onCompaniesLoaded(Result<List<Company>> result, boolean initial) {
    }

    @Override
    public void onItemLoaded(Result<CompanyDetail> result) {
    }

    @Override
    public void onDiscountApplied(Result<Boolean> result) {
    }

    @Override
    public void onFavoriteChanged(Result<Boolean> result) {
        // On failure, the star flipped in onStarClick is flipped back and the error is shown. On
        // success, analytics are recorded only when this fragment started the change, because
        // pendingFavorite is null otherwise.
        if (!result.isSuccess()) {
            adapter.toggleStar(pendingFavorite);
            adapter.notifyDataSetChanged();
            showErrorDialog(result.error);
        } else if (pendingFavorite != null) {
            AnalyticsUserProfile.setProfileIntProperty(hostActivity, "Favorites", 1);

            Map<String, Object> props = new HashMap<>();
            props.put("Brand name", pendingFavorite.company.title);
            props.put("Source", "Discount list");
            props.put("Discount", pendingFavorite.getValue(pendingFavorite.level));

            AnalyticsTracker.trackEventWithProps(hostActivity, "Brand to favorite", props);
        }

        // Cleared in every case, so a later answer is not tied to this discount.
        pendingFavorite = null;
    }

    @Override
    public void onCompanyLoaded(Result<FullDiscount> result, boolean fromCard) {
    }

    @Override
    public void onNoData() {
    }

    @Override
    public void onDiscountsLoaded(Result<List<Discount>> result) {
        // The swipe indicator and the loading views are reset for both success and failure.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(true);

        loadingBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        if (result.isSuccess()) {
            if (adapter == null) {
                // With no adapter there are no old rows to drop, so the refresh flag is just
                // reset.
                if (refreshing) {
                    refreshing = false;
                }

                // A full page means more rows may follow: a page of 20 turns paging on, and a page
                // of 13 turns it off.
                allList.setHasMoreItems(result.result.size() == 20);

                adapter = new DiscountAdapter(hostActivity, result.result);
                adapter.setClickListener(this);
                allList.setAdapter(adapter);

                // The paging listener is set only when the first page has rows. Each next request
                // passes the last row's company id as the location argument.
                if (adapter.getCount() > 0) {
                    allList.setPagingableListener(new PagingListView.Pagingable() {
                        @Override
                        public void onLoadMoreItems() {
                            discountSource.loadDiscounts(20, adapter.getLastItem().company.companyId, "all");
                        }
                    });
                } else {
                    allList.setHasMoreItems(false);
                }

                textHolder.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                // A refresh result replaces the list: the old rows are cleared before the new page
                // is added.
                if (refreshing) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    refreshing = false;
                }

                // An empty page ends paging and adds nothing.
                if (result.result.isEmpty()) {
                    allList.setHasMoreItems(false);
                } else {
                    try {
                        allList.onFinishLoading(result.result.size() == 20, result.result);
                    } catch (ClassCastException e) {
                        // Fall back to adding the page straight to the adapter
                        allList.setHasMoreItems(result.result.size() == 20);
                        adapter.addMoreItems(result.result);
                    }
                }

                textHolder.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            // Logos are requested only after the adapter exists, and onImageLoaded relies on that.
            for (Discount discount : result.result) {
                imageLoader.loadImage(discount, discount.company.logoUrl, this);
            }
        } else {
            // Without an adapter the placeholder text shows. If rows are already listed, they stay
            // and only the error dialog appears.
            if (adapter == null) {
                textHolder.setVisibility(View.VISIBLE);
            }

            showErrorDialog(result.error);
        }
    }

    @Override
    public void onImageLoaded(Object item, ImageType type, String url, Bitmap bitmap) {
        // Only logo images are stored, on the discount's company, but the list is redrawn for any
        // image once it has rows.
        if (type.equals(ImageType.LOGO)) {
            ((Discount) item).company.logoBitmap = bitmap;
        }

        if (adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStarClick(Discount discount) {
        // Only adding a favorite happens here. Tapping a discount that is already starred shows a
        // message and leaves the star as it is.
        if (!discount.company.favorite) {
            // The star flips before the request completes. onFavoriteChanged reverts it if the
            // request fails.
            pendingFavorite = discount;
            adapter.toggleStar(pendingFavorite);
            adapter.notifyDataSetChanged();
            companyService.addFavorite(discount.company.companyId);
        } else {
            Toast toast = new Toast(hostActivity);
            View view = hostActivity.getLayoutInflater().inflate(R.layout.toast_center, null, false);
            // The custom toast borrows the background of a default toast so it looks like a normal
            // one.
            view.setBackground(Toast.makeText(hostActivity, "", Toast.LENGTH_SHORT).getView().getBackground());
            ((TextView) view.findViewById(R.id.toast_message)).setText(R.string.remove_from_favorites_toast);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onConnectionRestored() {
        // Hides the placeholder, shows the spinner and reloads from the first page. Setting
        // refreshing here makes that result replace any rows already shown.
        textHolder.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        discountSource.loadDiscounts(20, null, "all");
        refreshing = true;
    }

// END callbacks

}
