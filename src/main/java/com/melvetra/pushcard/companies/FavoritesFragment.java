/*
 * Shows the user's favorite companies as a paged list. onCreate asks the presenter for the first
 * 20, and onCompaniesLoaded builds the adapter on the first successful answer and appends later
 * pages, which the list requests with the last company's id as cursor. Swipe-to-refresh and
 * onConnectionRestored set refreshRequested so the next answer replaces the rows instead of
 * extending them. A long press asks for confirmation, keeps the chosen row in selectedCompany and
 * asks the presenter to remove it, and onFavoriteChanged drops that row. Callbacks reach the
 * fragment only between onStart and onStop, and each loaded logo triggers a redraw.
 */
package com.melvetra.pushcard.companies;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.paging.listview.PagingListView;
import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.BaseFragment;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.view.TextHolderView;

import java.util.List;

public class FavoritesFragment extends BaseFragment implements CompaniesPresenter.CompaniesView, ConnectionRestoreListener, ImageLoader.LoadListener {

    public static final String TAG = "c";

    private CompaniesPresenter presenter;
    private ImageLoader imageLoader;
    /**
     * When true, the next successful answer clears the existing adapter before its items are
     * added; it is reset only on success, so after a failed refresh the next successful page still
     * replaces the list.
     */
    private boolean refreshRequested = false;

    private View contentView;
    private PagingListView listView;
    private TextHolderView textHolderView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private CompanyListAdapter adapter;
    private BaseActivity activity;
    /**
     * Row waiting for the presenter to confirm its removal; onFavoriteChanged removes whatever
     * this holds at that time.
     */
    private Company selectedCompany;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity; it serves as context, dialog owner and source of the
        // action bar.
        activity = (BaseActivity) getActivity();
        setHasOptionsMenu(false);
        // The application object must implement AppComponent, which supplies both the presenter
        // and the image loader.
        AppComponent app = (AppComponent) activity.getApplication();
        presenter = app.getCompaniesManager();
        imageLoader = app.getImageManager();
        // 20 is the page size, and the later size() == 20 checks depend on it matching: a full
        // page of 20 means more may follow, while 13 ends paging.
        presenter.loadFavorites(20, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorites_fragment, container, false);
        contentView = v.findViewById(R.id.favorites_content);
        listView = (PagingListView) v.findViewById(R.id.favorites_list_view);
        textHolderView = (TextHolderView) v.findViewById(R.id.favorites_text_holder);
        textHolderView.setTexts(R.string.favorites_holder_title, R.string.favorites_holder_description);
        progressBar = (ProgressBar) v.findViewById(R.id.favorites_loading);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.favorites_swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the request so the answer replaces the rows; swipe stays disabled
                // until onCompaniesLoaded re-enables it, which blocks a second refresh while one
                // is pending.
                refreshRequested = true;
                presenter.loadFavorites(20, null);
                swipeRefreshLayout.setEnabled(false);
            }
        });
        // The list stays hidden behind the spinner until the first answer, successful or not,
        // arrives.
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        setupListListeners();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.getSupportActionBar().setTitle(R.string.favorites);
        activity.getSupportActionBar().setSubtitle("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Empties the menu before the superclass call, so this fragment adds no menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to visibility: answers arriving after onStop are not delivered to
        // this fragment.
        presenter.addView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.removeView(this);
    }

    private void setupListListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(activity, SingleDiscountActivity.class);
                // The detail screen receives the tapped company's id, the "Favorites" source tag
                // and a flag saying it was not opened from a notification.
                intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", adapter.getItemAt(position).companyId);
                intent.putExtra("Source", "Favorites");
                intent.putExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", false);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog);
                builder.setTitle(R.string.remove_from_favorites);
                builder.setMessage(R.string.remove_from_favorites_question);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Kept so onFavoriteChanged knows which row to drop. A second removal
                        // confirmed before the first answer arrives overwrites it.
                        selectedCompany = adapter.getItemAt(position);
                        presenter.removeFavorite(selectedCompany.companyId);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        // Button colors are set in onShow because the dialog's buttons are not
                        // available before it is shown.
                        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                    }
                });
                dialog.show();
                return true;
            }
        });
    }

    @Override
    public void onCompaniesLoaded(Result<List<Company>> result, boolean isFirst) {
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
        if (result.isSuccess()) {
            if (adapter == null) {
                // A new adapter holds only this page, so a pending refresh is satisfied just by
                // clearing the flag.
                if (refreshRequested) {
                    refreshRequested = false;
                }
                // More pages are requested only after a full page: 20 items enable paging, 19 or
                // fewer stop it.
                listView.setHasMoreItems(result.result.size() == 20);
                adapter = new CompanyListAdapter(activity, result.result);
                adapter.hideStar = true;
                adapter.setUseAltLogo(true);
                listView.setAdapter(adapter);
                listView.setPagingableListener(new PagingListView.Pagingable() {
                    @Override
                    public void onLoadMoreItems() {
                        // The cursor is read from the adapter when the list asks, so it is always
                        // the last row currently shown.
                        presenter.loadFavorites(20, adapter.getLastItem().companyId);
                    }
                });
            } else {
                if (refreshRequested) {
                    adapter.clear();
                    refreshRequested = false;
                }
                // An empty page ends paging; after a refresh it also leaves the just-cleared
                // adapter empty, which shows the placeholder below.
                if (result.result.isEmpty()) {
                    listView.setHasMoreItems(false);
                } else {
                    try {
                        // Adds the page to the list and sets whether paging continues, using the
                        // same full-page rule as the first page.
                        listView.onFinishLoading(result.result.size() == 20, result.result);
                    } catch (ClassCastException e) {
                        // fall back to adding the items through the adapter directly
                        listView.setHasMoreItems(result.result.size() == 20);
                        adapter.addMoreItems(result.result);
                    }
                }
            }
            // The placeholder is shown exactly when no rows remain after this page has been
            // applied.
            textHolderView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            for (Company c : result.result) {
                // Logos are requested only for this page's companies; each result arrives in
                // onImageLoaded.
                imageLoader.loadImage(c, c.logoUrl, this);
            }
        } else {
            // On failure, an existing list is left as it was; the placeholder appears only if
            // nothing has been shown yet.
            if (adapter == null) {
                textHolderView.setVisibility(View.VISIBLE);
            }
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onItemLoaded(Result<CompanyDetail> result) {
    }

    @Override
    public void onFavoriteChanged(Result<Boolean> result) {
        if (result.isSuccess()) {
            // The Boolean in the result is not read; success alone removes the saved row and
            // rechecks the placeholder.
            adapter.removeItem(selectedCompany);
            textHolderView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            AnalyticsUserProfile.setProfileIntProperty(activity, "Favorites", -1);
        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onNoData() {
    }

    @Override
    public void onImageLoaded(Object object, ImageType type, String url, Bitmap bitmap) {
        // Only logo results are stored on the Company; any other image type still triggers the
        // redraw below.
        if (type.equals(ImageType.LOGO)) {
            ((Company) object).logoBitmap = bitmap;
        }
        // The redraw is skipped while the adapter has no rows.
        if (adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnectionRestored() {
        // Starts a fresh first-page load: with refreshRequested set, the answer replaces the
        // current rows, or builds the adapter if none exists yet.
        progressBar.setVisibility(View.VISIBLE);
        textHolderView.setVisibility(View.GONE);
        presenter.loadFavorites(20, null);
        refreshRequested = true;
    }
}
