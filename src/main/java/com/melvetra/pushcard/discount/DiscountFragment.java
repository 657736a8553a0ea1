/*
 * Shows the company discount list, loading pages of 50 companies through CompaniesPresenter into a
 * CompanyListAdapter on a PagingListView, fetching logos through ImageLoader and handling
 * pull-to-refresh and favorites. The refreshing flag marks that the next result replaces the list
 * instead of extending it, and resumeUpdate skips the reload in onResume after returning from the
 * detail screen. Subscription data arrives in onResult, which compares the server's subscription
 * type with purchases owned in Play billing and sends corrections through SubscribeModel. The
 * fragment registers with the presenter in onCreate and removes itself in onDestroy.
 */
package com.melvetra.pushcard.discount;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.companies.CompaniesPresenter;
import com.melvetra.pushcard.companies.CompanyListAdapter;
import com.melvetra.pushcard.companies.SearchActivity;
import com.melvetra.pushcard.connection.ConnectionRestoreListener;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.subscribe.SubscribeModel;
import com.melvetra.pushcard.view.SimpleCallback;
import com.melvetra.pushcard.view.TextHolderView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives company pages, favorite results, image arrivals, subscription results and billing
 * events through the implemented interfaces.
 */
public class DiscountFragment extends BaseFragment
        implements com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler, CompanyListAdapter.OnStarClickListener,
        CompaniesPresenter.CompaniesView, ConnectionRestoreListener, ImageLoader.LoadListener,
        SubscribeModel.ResultCallback, SimpleCallback {

  private BaseActivity activity;
  private CompanyListAdapter adapter;
  /**
   * Assigned only when a subscription fetch is started, in onCreateView or onActivityResult;
   * onResult is reached only through the callback registered on it then.
   */
  SubscribeModel subscriptionManager;
  private PagingListView listView;
  private SwipeRefreshLayout refreshLayout;
  private TextHolderView textHolder;
  private CompaniesPresenter companyRepository;
  private ImageLoader imageLoader;
  private ProgressBar progressBar;
  private View contentView;

  /**
   * Set by every first-page load; onCompaniesLoaded clears the adapter once for it and resets it.
   */
  private boolean refreshing = false;

  /**
   * Company whose favorite flag was flipped before the server answered; onFavoriteChanged uses it
   * to roll back or to log, then clears it.
   */
  private Company pendingFavorite;
  /**
   * Set when the detail screen opens, so the next onResume skips its reload; saved with the
   * instance state so it survives recreation.
   */
  private boolean resumeUpdate = false;

  private com.anjlab.android.iab.v3.BillingProcessor billingProcessor;

  public static BaseFragment newInstance() {
    return new DiscountFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = (BaseActivity) getActivity();
    AppComponent app = (AppComponent) activity.getApplication();
    companyRepository = app.getCompaniesManager();
    // Registers this view so presenter results call back into onCompaniesLoaded and
    // onFavoriteChanged until onDestroy unregisters it.
    companyRepository.addView(this);
    imageLoader = app.getImageManager();

    if (savedInstanceState != null) {
      resumeUpdate = savedInstanceState.getBoolean("LockdownResumeUpdate");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("LockdownResumeUpdate", resumeUpdate);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    activity.getSupportActionBar().setTitle(R.string.discounts);

    // A fresh subscription fetch is started only when none is cached yet; its answer arrives in
    // onResult.
    if (PushCardApplication.currentSubscription != null) {
      // The subtitle is set only for full access on a type other than "demo".
      if (PushCardApplication.currentSubscription.getFullAccess() &&
              !PushCardApplication.currentSubscription.getType().equals("demo"))
        activity.getSupportActionBar().setSubtitle("VIP статус");

    } else {
      subscriptionManager = ((AppComponent) getActivity()
              .getApplication()).getSubscriptionManager();

      subscriptionManager.setResultCallback(this);
      subscriptionManager.fetchSubscription();
    }

    setMenuVisibility(true);
    View view = inflater.inflate(R.layout.discount_fragment, container, false);

    contentView = view.findViewById(R.id.discount_content);
    progressBar = (ProgressBar) view.findViewById(R.id.discount_loading);

    listView = (PagingListView) view.findViewById(R.id.discount_all_list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen for the tapped company with request code 200, which
        // onActivityResult checks to choose between reloading and refetching the subscription.
        Intent intent = new Intent(activity, SingleDiscountActivity.class);
        intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", adapter.getItemAt(position).companyId);
        intent.putExtra("Source", "Discount list");
        intent.putExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", false);
        startActivityForResult(intent, 200);

        resumeUpdate = true;
      }
    });

    textHolder = (TextHolderView) view.findViewById(R.id.discount_text_holder);
    textHolder.setTexts(
            R.string.discount_all_holder_title,
            R.string.discount_all_holder_description
    );

    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.discount_swipe_layout);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        // Reload the first page; the adapter is cleared when the result arrives
        refreshing = true;
        companyRepository.loadCompanies(50, null);
        // Swiping is disabled until onCompaniesLoaded re-enables it, so a second swipe cannot
        // start an overlapping load.
        refreshLayout.setEnabled(false);
      }

    });

    // The billing processor exists only when a context was available here; onResult's billing
    // checks run inside a try that catches any Exception.
    if (getContext() != null) {
      billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(getContext(),
              "YOUR_LICENSE_KEY",
              this);


      billingProcessor.initialize();
      billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    // Content stays hidden behind the progress bar until the first onCompaniesLoaded swaps them.
    contentView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);


    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);


  }

  @Override
  public void onPause() {
    super.onPause();
    System.gc();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads the first page on every resume except the one right after the detail screen; the
    // flag is cleared below so the following resume reloads again.
    if (!resumeUpdate) {
      refreshing = true;
      companyRepository.loadCompanies(50, null);
    }

    if (PushCardApplication.currentSubscription != null && PushCardApplication.currentSubscription.getFullAccess()
            && !PushCardApplication.currentSubscription.getType().equals("demo"))
      activity.getSupportActionBar().setSubtitle("VIP статус");

    resumeUpdate = false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering stops the presenter from calling back into a destroyed fragment.
    companyRepository.removeView(this);
    AnalyticsTracker.flush(activity);
  }

  @Override
  public void onResult(Result<Subscription> subscriptionResult) {

    // Only a successful result with a non-null fullAccess replaces the cached subscription;
    // otherwise the earlier cached value, if any, is kept.
    if (subscriptionResult.isSuccess() && subscriptionResult.result.getFullAccess() != null) {
      PushCardApplication.currentSubscription = subscriptionResult.result;
    }

    if (PushCardApplication.currentSubscription != null) {
      if (PushCardApplication.currentSubscription.getFullAccess() &&
              !PushCardApplication.currentSubscription.getType().equals("demo"))
        activity.getSupportActionBar().setSubtitle("VIP статус");

      try {
        // Server says "none" or "share" but billing owns vip30 or vip365: the purchase time of the
        // first owned subscription is formatted and reported as "vip_month" for vip30 or
        // "vip_year" otherwise. Example: owning only vip365 sends "vip_year".
        if (PushCardApplication.currentSubscription.getType().equals("none") ||
                PushCardApplication.currentSubscription.getType().equals("share")) {

          if (billingProcessor.isSubscribed("vip30") || billingProcessor.isSubscribed("vip365")) {

            if (billingProcessor.listOwnedSubscriptions() != null) {
              com.anjlab.android.iab.v3.TransactionDetails details =
                      billingProcessor.getSubscriptionTransactionDetails((String) billingProcessor.listOwnedSubscriptions().get(0));
              if (details != null) {
                SimpleDateFormat dateFormatter =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String installDate = dateFormatter.format(details.purchaseInfo.purchaseData.purchaseTime);

                if (billingProcessor.isSubscribed("vip30"))
                  subscriptionManager.setSubscription("vip_month", installDate, new ArrayList<String>());
                else if (billingProcessor.isSubscribed("vip365"))
                  subscriptionManager.setSubscription("vip_year", installDate, new ArrayList<String>());
              }

            }
          }
        } else if (PushCardApplication.currentSubscription.getType().equals("vip_month") ||
                PushCardApplication.currentSubscription.getType().equals("vip_year")) {
          // Server says "vip_month" or "vip_year" but billing owns neither product: the
          // subscription is reset to "none" with an empty date.
          if (billingProcessor != null && !billingProcessor.isSubscribed("vip30")
                  && !billingProcessor.isSubscribed("vip365"))
            subscriptionManager.setSubscription("none", "", new ArrayList<String>());
        }
      } catch (Exception e) {
        // Any failure in the billing checks or date formatting is printed and leaves the cached
        // subscription unchanged.
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the search item is handled, but true is returned for every item, so all selections
    // count as consumed.
    if (item.getItemId() == R.id.action_search) {

      Intent intent = new Intent(getContext(),
              SearchActivity.class);
      startActivity(intent);
    }
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first keeps items added by the host from appearing beside the search menu.
    menu.clear();
    inflater.inflate(R.menu.search_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    setMenuVisibility(false);
  }

  @Override
  public void onCompaniesLoaded(Result<List<Company>> companiesResult, final boolean initialLoading) {
    // Refresh, spinner and content visibility are reset on success and failure alike.
    refreshLayout.setRefreshing(false);
    refreshLayout.setEnabled(true);

    progressBar.setVisibility(View.GONE);
    contentView.setVisibility(View.VISIBLE);

    if (companiesResult.isSuccess()) {
      if (adapter == null) {
        if (refreshing) {
          refreshing = false;
        }

        // A full page of exactly 50 means more may follow; for example 37 companies turns paging
        // off.
        listView.setHasMoreItems(companiesResult.result.size() == 50);

        adapter = new CompanyListAdapter(activity, companiesResult.result);
        adapter.setStarClickListener(this);
        listView.setAdapter(adapter);
        listView.setPagingableListener(new PagingListView.Pagingable() {

          @Override
          public void onLoadMoreItems() {
            // The next page is requested from the id of the last company shown, which serves as
            // the paging cursor.
            companyRepository.loadCompanies(50, adapter.getLastItem().companyId);
          }
        });
        textHolder.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
      } else {
        if (refreshing) {
          // On a refresh the old rows are dropped before the new first page is added, so the list
          // is replaced rather than extended.
          adapter.clear();
          adapter.notifyDataSetChanged();
          refreshing = false;
        }

        if (companiesResult.result.isEmpty()) {
          listView.setHasMoreItems(false);
        } else {
          try {

            // If the list view's own append throws ClassCastException, the same page is appended
            // through the adapter and the more-items flag is set directly.
            listView.onFinishLoading(companiesResult.result.size() == 50,
                    companiesResult.result);
          } catch (ClassCastException e) {
            listView.setHasMoreItems(companiesResult.result.size() == 50);
            adapter.addMoreItems(companiesResult.result);
          }
        }

        textHolder.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
      }

      // Logos are requested for each company in the page; each arrival reaches onImageLoaded.
      for (Company company : companiesResult.result) {
        imageLoader.loadImage(company, company.logoUrl, this);
      }
    } else {
      // On failure an existing list is kept and the placeholder appears only when nothing was ever
      // shown.
      if (adapter == null) {
        textHolder.setVisibility(View.VISIBLE);
      }
      showErrorDialog(companiesResult.error);
    }
  }

  @Override
  public void onFavoriteChanged(Result<Boolean> result) {
    // On failure the earlier optimistic flip is undone by toggling the same company again.
    if (!result.isSuccess()) {
      adapter.toggleFavorite(pendingFavorite);
      adapter.notifyDataSetChanged();
      showErrorDialog(result.error);
    } else {
      if (pendingFavorite != null) {
        Map<String, Object> eventProperties = new HashMap<>();

        AnalyticsUserProfile.setProfileIntProperty(activity, "Favorites", 1);
        eventProperties.put("Brand name", pendingFavorite.title);
        eventProperties.put("Source", "Discount list");

        // Logs the discount value for the company's current level, or 0 when the company has no
        // discount.
        int discount = 0;

        if (pendingFavorite.discount != null) {
          DiscountType type = pendingFavorite.discount.level;

          discount = pendingFavorite.discount.getValue(type);
        }

        eventProperties.put("Discount", discount);
        AnalyticsTracker.trackEventWithProps(activity, "Brand to favorite", eventProperties);
      }
    }
    pendingFavorite = null;
  }

  @Override
  public void onImageLoaded(Object item, ImageType type, String url, Bitmap bitmap) {
    // The bitmap is stored on the Company, which the adapter reads when it next binds that row, so
    // notifying redraws with the logo.
    if (type.equals(ImageType.LOGO)) {
      ((Company) item).logoBitmap = bitmap;
    }

    if (adapter.getCount() > 0) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onStarClicked(Company item) {
    // Only adding is handled: the star flips before the server call and onFavoriteChanged rolls it
    // back on failure. An existing favorite just shows a toast.
    if (!item.favorite) {
      pendingFavorite = item;
      adapter.toggleFavorite(pendingFavorite);
      adapter.notifyDataSetChanged();
      companyRepository.addFavorite(item.companyId);
    } else {
      Toast toast = new Toast(activity);

      LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.toast_center, null, false);
      // Borrows the background of a default toast so the custom centered layout looks like a
      // system toast.
      layout.setBackground(Toast.makeText(activity, "", Toast.LENGTH_SHORT).getView().getBackground());

      TextView text = (TextView) layout.findViewById(R.id.toast_message);
      text.setText(R.string.remove_from_favorites_toast);

      toast.setView(layout);
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A successful return from the detail screen reloads the list; any other result refetches the
    // subscription, creating the manager and callback if needed.
    if (requestCode == 200
            && resultCode == Activity.RESULT_OK) {
      onAction();
    } else {

      if (subscriptionManager != null)
        subscriptionManager.fetchSubscription();
      else {
        subscriptionManager = ((AppComponent) getActivity()
                .getApplication()).getSubscriptionManager();

        subscriptionManager.setResultCallback(this);
        subscriptionManager.fetchSubscription();
      }
    }
  }

  @Override
  public void onConnectionRestored() {
    // Shows the spinner and hides the placeholder, then reloads the first page to replace the
    // current rows.
    progressBar.setVisibility(View.VISIBLE);
    textHolder.setVisibility(View.GONE);
    refreshing = true;
    companyRepository.loadCompanies(50, null);
  }

  @Override
  public void onAction() {
    // Reloads the first page with refreshing set, so the result replaces the current rows.
    refreshing = true;
    companyRepository.loadCompanies(50, null);
  }

  @Override
  public void onNoData() {
  }

  @Override
  public void onItemLoaded(Result<CompanyDetail> companyDetailResult) {
  }

  /**
   * Billing events are not handled here; onResult reads billing state on demand instead.
   */
  @Override
  public void onBillingError(int errorCode, Throwable error) {
  }

  @Override
  public void onProductPurchased(String productId, com.anjlab.android.iab.v3.TransactionDetails details) {
  }

  @Override
  public void onPurchaseHistoryRestored() {
  }

  @Override
  public void onBillingInitialized() {
  }
}
