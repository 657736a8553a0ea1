/*
 * Shows one company's discount card and keeps it in step with data that arrives through listener
 * callbacks. onCreate reads the company id and the notification flag from the intent, works out
 * activation from the app-wide subscription, registers with the companies presenter and the
 * discount data source, and requests the company details. onItemLoaded stores the CompanyDetail
 * and either draws the card through showDiscount or, when there are no discount levels, sends the
 * user to the company page instead. onCompanyLoaded stores a barcode payload and draws either the
 * real barcode or a fixed code with a subscribe button. Favorite changes and subscription results
 * redraw or reload the card, and a delayed handler message reports the company's beacon as seen.
 */
package com.melvetra.pushcard.discount;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.BaseActivity;
import com.melvetra.pushcard.ComplaintActivity;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.barcode.BarcodeActivity;
import com.melvetra.pushcard.beacon.BeaconController;
import com.melvetra.pushcard.companies.CompaniesPresenter;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.config.ConfigKeys;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.config.DurationParser;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.TypedValue;
import com.melvetra.pushcard.feedback.FeedbackPrompt;
import com.melvetra.pushcard.feedback.RateDialogFragment;
import com.melvetra.pushcard.image.ImageUrls;
import com.melvetra.pushcard.menu.MenuTags;
import com.melvetra.pushcard.profile.ProfileManager;
import com.melvetra.pushcard.profile.register.RegisterService;
import com.melvetra.pushcard.subscribe_billing.SubscribeBillingActivity;
import com.melvetra.pushcard.utils.BarcodeFormats;
import com.melvetra.pushcard.utils.CircleBitmapUtils;
import com.melvetra.pushcard.utils.TimeFormatter;
import com.melvetra.pushcard.utils.geometry.Point;
import com.melvetra.pushcard.view.BarcodeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for one company's discount card. It listens to both the companies presenter and the
 * discount data source. Both are registered in onCreate, removed in onStop and added back in
 * onRestart, so results of reloads started on return from another screen arrive.
 */
public class SingleDiscountActivity extends BaseActivity implements View.OnClickListener, CompaniesPresenter.CompaniesView, DiscountDataSource.DiscountListener {
    /**
     * What the delayed handler message is sent with. onStop removes pending messages of this kind,
     * so the beacon callback cannot fire once the screen has stopped.
     */
    private static final int SHOW_INFO = 1;

    /**
     * Request code for the registration flow started by openRegistration. A RESULT_OK answer makes
     * onActivityResult ask the presenter to load the company again.
     */
    private static final int REQUEST_FOR_COMPANY = 0;
    /**
     * Request code for SubscribeBillingActivity, started from the activate button. A RESULT_OK
     * answer marks this card as activated and draws the real barcode.
     */
    public static final int REQUEST_FOR_SUBSCRIBE = 2131;

    private CompaniesPresenter companyManager;
    private String companyId;

    private Toolbar toolbar;
    /**
     * Copied from company.favorite on each showDiscount. It decides which of the first two menu
     * items onPrepareOptionsMenu shows.
     */
    private boolean favorite;
    private LinearLayout container;
    private FrameLayout loadingView;
    private RegisterService registerResolver;
    /**
     * Holds the last menu passed to onPrepareOptionsMenu. onActivityResult changes item visibility
     * through it directly.
     */
    Menu menu;
    ProfileManager userProfile;

    private ImageView infoIcon;
    /**
     * Set by a successful onItemLoaded. showDiscount, buildEventParams, openCompanyPage and the
     * click listeners all read its fields, so they expect a loaded company.
     */
    private CompanyDetail company;
    /**
     * Set to true by onFavoriteChanged right before it redraws, so showDiscount skips the view
     * analytics event. showDiscount resets it once drawing is done.
     */
    private boolean reloadPending = false;
    private DiscountDataSource discountLoader;

    private BeaconController beaconController;
    private FeedbackPrompt feedbackPrompt;

    private AppComponent appContainer;

    /**
     * Last FullDiscount for this company that carried a barcode. It supplies the share URL and the
     * barcode to redraw after a subscription succeeds.
     */
    private FullDiscount discountPayload;
    private Handler handler;
    /**
     * True when the intent carried the notification extra. It picks the analytics event name,
     * clears notifications on first draw, and makes closeScreen reopen the main screen.
     */
    private boolean fromNotification;
    private Point cornerTransform;
    /**
     * Value drawn by the BarcodeView. It holds the real barcode when the card is activated and a
     * fixed CODE_128 value otherwise. It stays null until a payload with a barcode arrives, and in
     * that case showDiscount enlarges the discount text.
     */
    private TypedValue barcode;
    private LinearLayout shareView;
    TextView complaintButton;
    /**
     * True when the subscription gives full access or lists this company among its activated
     * companies. It is set again after a successful subscription result.
     */
    boolean activated = false;
    /**
     * Set only by a successful subscription result. It keeps closeScreen from replacing the
     * RESULT_OK already set with RESULT_CANCELED.
     */
    boolean activatedInResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_discount_layout);

        // The corner radius is read as a pixel size from resources.
        int corners = getResources().getDimensionPixelSize(R.dimen.card_corners_radius);
        cornerTransform = new Point(corners, 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.empty);
        toolbar.setNavigationIcon(R.mipmap.ic_clear_white);
        setSupportActionBar(toolbar);

        loadingView = (FrameLayout) findViewById(R.id.discount_loading);
        container = (LinearLayout) findViewById(R.id.container);
        infoIcon = (ImageView) findViewById(R.id.infoIcon);
        shareView = (LinearLayout) findViewById(R.id.share);

        infoIcon = (ImageView) findViewById(R.id.infoIcon);

        // The spinner stays up and the content stays hidden until showDiscount swaps them at its
        // end.
        loadingView.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        Intent intent = getIntent();
        // The company id is the key for every load, favorite call and beacon check below, and for
        // the id comparison in onCompanyLoaded.
        companyId = intent.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID");
        fromNotification = intent.getBooleanExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", false);

        // A subscription with full access activates any card. Otherwise the card is activated only
        // if its id matches an entry in the activated companies. With no subscription, activated
        // stays false and the activate button stays visible.
        if (PushCardApplication.currentSubscription != null) {
            if (PushCardApplication.currentSubscription.getFullAccess()) {
                activated = true;
                findViewById(R.id.activateBtn).setVisibility(View.GONE);
            } else {
                if (PushCardApplication.currentSubscription.getActivatedCompanies() != null) {
                    for (Company company : PushCardApplication.currentSubscription.getActivatedCompanies()) {
                        if (company.companyId.equals(companyId)) {
                            activated = true;
                            findViewById(R.id.activateBtn).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        appContainer = (AppComponent) getApplication();
        companyManager = appContainer.getCompaniesManager();
        discountLoader = appContainer.getDiscountDataSource();
        // Listeners are registered before loadCompanyDetails is called below, so its result can
        // reach this screen.
        discountLoader.addListener(this);
        companyManager.addView(this);
        feedbackPrompt = appContainer.getFeedbackPrompt();

        registerResolver = appContainer.getRegisterManager();
        discountSelection = appContainer.getDiscountSelection();
        userProfile = appContainer.getProfileManager();

        beaconController = appContainer.getBeaconController();

        // Scanning is switched on only for companies the beacon controller knows, and onStop
        // switches it off under the same check.
        if (beaconController.isKnownBeacon(companyId)) {
            beaconController.setScanEnabled(true);
        }

        // Requests details for this company. CompanyDetail results come back through onItemLoaded.
        discountLoader.loadCompanyDetails(companyId, true);
        // When the delayed message arrives, this company's beacon is reported as seen. Returning
        // false lets the Handler's own handleMessage run as well.
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                beaconController.onBeaconSeen(companyId);

                return false;
            }
        };
        handler = new Handler(callback);

        ConfigManager configManager = appContainer.getConfigManager();
        String durationFromConfig;

        // The config value is cast to String. If reading it throws a NullPointerException, the
        // fixed fallback string "5s" is used instead.
        try {
            durationFromConfig = (String) configManager.getValue(ConfigKeys.getDiscountBeforeApplyKeys());
        } catch (NullPointerException e) {
            e.printStackTrace();
            durationFromConfig = "5s";
        }

        // DurationParser turns the duration string into the delay that sendEmptyMessageDelayed
        // takes in milliseconds.
        long duration = DurationParser.parseDuration(durationFromConfig);
        handler.sendEmptyMessageDelayed(SHOW_INFO, duration);

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompanyPage();
            }
        });


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        discountLoader.addListener(this);
        companyManager.addView(this);
    }

    @Override
    protected void onResume() {
        // Each time the screen comes to the front, any open soft keyboard is hidden.
        super.onResume();
        hideKeyboard();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Registration finished, so the company is loaded again.
        if (requestCode == REQUEST_FOR_COMPANY && resultCode == RESULT_OK) {
            companyManager.loadCompany(companyId);

        } else if (requestCode == REQUEST_FOR_SUBSCRIBE && resultCode == RESULT_OK) {
            // Tells the calling screen that this card was activated. activatedInResult stops
            // closeScreen from overwriting this.
            setResult(RESULT_OK);
            activatedInResult = true;
            activated = true;

            findViewById(R.id.activateBtn).setVisibility(View.GONE);

            BarcodeView code128 = (BarcodeView) findViewById(R.id.barCode);
            if (PushCardApplication.currentSubscription != null) {
                // For a subscription of type "share", the company is added to favorites and the
                // menu is switched at once. The first item is hidden and the second is shown,
                // without waiting for onFavoriteChanged.
                if (PushCardApplication.currentSubscription.getType().equals("share")) {
                    companyManager.addFavorite(companyId);
                    favorite = true;
                    menu.getItem(0).setVisible(!favorite);
                    menu.getItem(1).setVisible(favorite);
                }
            }
            // No payload is kept for a discount without a barcode, so there is none to draw.
            if (discountPayload != null && discountPayload.discount.getBarcode() != null) {
                if (activated) {
                    barcode = discountPayload.discount.getBarcode();
                    // BarcodeFormats maps the payload's type string to the format the view draws.
                    code128.setBarcodeFormat(BarcodeFormats.getFormat(barcode.getType()));
                    ((TextView) findViewById(R.id.code)).setText(barcode.getValue());
                    findViewById(R.id.code).setVisibility(View.VISIBLE);
                    findViewById(R.id.activateBtn).setVisibility(View.GONE);

                    // The listener reads the barcode field when tapped, so it always opens
                    // BarcodeActivity with the latest value.
                    code128.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = BarcodeActivity.createIntent(SingleDiscountActivity.this, barcode);
                            startActivity(intent);
                        }
                    });
                } else {
                    barcode = new TypedValue();
                    barcode.setValue("1234567890");
                    code128.setBarcodeFormat(BarcodeFormat.CODE_128);
                    findViewById(R.id.code).setVisibility(View.GONE);
                    findViewById(R.id.activateBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SingleDiscountActivity.this, SubscribeBillingActivity.class);
                            intent.putExtra("id", companyId);
                            startActivityForResult(intent, REQUEST_FOR_SUBSCRIBE);
                        }
                    });
                }
                code128.generateBarcode(barcode.getValue());
            }
            // Details are loaded again so onItemLoaded redraws the card for the new subscription
            // state.
            discountLoader.loadCompanyDetails(companyId, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back either shows the rate dialog once, recording that it was shown, or closes the
        // screen. The home button follows the same rule.
        if (feedbackPrompt.shouldShow()) {
            RateDialogFragment rateDialog = RateDialogFragment.newInstance();
            rateDialog.show(getFragmentManager(), RateDialogFragment.TAG);
            feedbackPrompt.recordShown();
        } else {
            closeScreen();
        }
    }

    /**
     * Draws the whole card from company. onItemLoaded and onFavoriteChanged call it, and it can
     * run many times, so every listener and visibility here is set fresh on each call.
     */
    private void showDiscount() {
        if (!reloadPending) {
            // Sends "Push" when opened from a notification, otherwise "Card view". It is sent only
            // on draws not marked as a reload.
            AnalyticsTracker.trackEventWithProps(this, fromNotification ? "Push" : "Card view", buildEventParams());
        }

        if (fromNotification) {
            // Opening from a notification cancels everything in the discount store and clears the
            // BadgeCounter, and this repeats on every redraw.
            appContainer.getDiscountStore().cancelAll();
            BadgeCounter.getInstance(this).clear();
        }



        favorite = company.favorite;
        // Makes onPrepareOptionsMenu run again with the favorite value just copied.
        invalidateOptionsMenu();

        String logoUrl = ImageUrls.buildLogoUrl(company.logoUrl, true);
        // The logo loads asynchronously and is cut to a circle on success. Start, failure and
        // cancel leave the logo view unchanged.
        ImageLoader.getInstance().loadImage(logoUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) findViewById(R.id.discount_logo)).setImageBitmap(CircleBitmapUtils.toCircle(loadedImage));
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });

        // The last photo id in the list becomes the background. With an empty list, the background
        // is left as it is.
        if (company.photoIds.size() > 0) {
            String photoUrl = ImageUrls.buildPhotoUrl(company.photoIds.get(company.photoIds.size() - 1), true);
            ImageView backgroundImage = (ImageView) findViewById(R.id.discount_image);

            ImageLoader.getInstance().displayImage(photoUrl, backgroundImage);
        }

        TextView companyTextView = (TextView) findViewById(R.id.discount_in_company_text);
        companyTextView.setText(company.title);
        companyTextView.setOnClickListener(this);
        findViewById(R.id.discount_logo).setOnClickListener(this);

        DiscountType level = company.discount.level;
        // The shown value is the one for the company's current level. For example, a BASE level
        // shows getValue(BASE).
        final int discountValue = company.discount.getValue(level);

        TextView discountValueText = (TextView) findViewById(R.id.discount_size);
        if (barcode == null) {
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX.
            discountValueText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_60));
        }

        discountValueText.setText(getString(R.string.discount_value, discountValue));
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Uses the payload's share URL when it is non-empty, and the fixed link otherwise.
                final String shareUrl =
                        (discountPayload != null && !TextUtils.isEmpty(discountPayload.shareUrl)) ?
                                discountPayload.shareUrl :
                                "http://cards.example/?share=t";
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_discount, shareUrl));
                sendIntent.setType("text/plain");
                // The discount is shared and tracked only if some app can handle a text/plain
                // ACTION_SEND. Otherwise the tap does nothing.
                if (sendIntent.resolveActivity(getPackageManager()) != null) {
                    Map<String, Object> data = new android.support.v4.util.ArrayMap<>();
                    data.put("Brand name", company.title);
                    data.put("Discount", discountValue);
                    AnalyticsTracker.trackEventWithProps(SingleDiscountActivity.this, "Share discount", data);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title_discount)));
                }
            }
        });
        TextView vipInstructions = (TextView) findViewById(R.id.discount_vip_instructions);
        // The instructions always quote the VIP level's value, whatever the current level is.
        vipInstructions.setText(getString(R.string.discount_instruction_vip_text, company.discount.getValue(DiscountType.VIP)));
        vipInstructions.setOnClickListener(this);
        TextView vipInfo = (TextView) findViewById(R.id.discount_vip_info);
        TextView vipActivate = (TextView) findViewById(R.id.discount_vip_activate);

        vipActivate.setOnClickListener(this);
        vipActivate.setVisibility(View.GONE);
        toolbar.setTitle(R.string.discount);

        // On the BASE level, a non-favorite sees the instructions and a favorite sees the VIP
        // info. A time left of exactly "0s" swaps the info for the unregistered message and shows
        // the activate button, which leads to openRegistration.
        if (level.equals(DiscountType.BASE)) {
            vipInstructions.setVisibility(favorite ? View.GONE : View.VISIBLE);
            vipInfo.setVisibility(favorite ? View.VISIBLE : View.GONE);

            if (favorite) {
                String timestamp = company.discount.getTimeLeft(DiscountType.VIP);
                int value = company.discount.getValue(DiscountType.VIP);

                if (!"0s".equals(timestamp)) {
                    vipInfo.setText(TimeFormatter.formatTimeLeft(timestamp, value, this));
                } else {
                    vipInstructions.setVisibility(View.GONE);
                    vipInfo.setVisibility(View.VISIBLE);
                    vipInfo.setText(getString(R.string.discount_vip_got_unregister, company.discount.getValue(DiscountType.VIP)));
                    vipActivate.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Any level other than BASE colors the value and shows the VIP-obtained text instead
            // of instructions.
            discountValueText.setTextColor(getResources().getColor(R.color.primary_app_color));
            vipInstructions.setVisibility(View.GONE);
            vipInfo.setVisibility(View.VISIBLE);
            vipInfo.setText(R.string.discount_vip_got);
        }

        // The loading view gives way to the content here, after all fields are filled.
        loadingView.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        reloadPending = false;
        complaintButton = (TextView) findViewById(R.id.complaintButton);

        // The complaint screen gets the company title, "city, address" and the barcode when there
        // is one. It also gets the profile's name, phone, birth date and a gender label. If
        // reading the profile throws, the stack trace is printed and the screen opens with only
        // the extras added before the failure.
        complaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SingleDiscountActivity.this, ComplaintActivity.class);
                intent.putExtra("companyTitle", company.title);
                intent.putExtra("companyAddress", company.city + ", " + company.address);
                if (barcode != null) {
                    intent.putExtra("barcode", barcode.getValue());
                }
                try {
                    intent.putExtra("name", userProfile.getFirstName() + " " + userProfile.getLastName());
                    intent.putExtra("phone", userProfile.getPhone());
                    intent.putExtra("birth", userProfile.getBirthDate().format("DD.MM.YYYY"));

                    // Only the exact string "male" gets the first label. Any other value,
                    // including null, gets the second.
                    if ("male".equals(userProfile.getGender())) {
                        intent.putExtra("gender", "Мужчина");
                    } else {
                        intent.putExtra("gender", "Женщина");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                startActivity(intent);
            }
        });

        // A BEARER level hides the value but keeps its space, because INVISIBLE is used, and it
        // hides the VIP activator.
        if (company.discount.levels.containsKey(DiscountType.BEARER)) {
            discountValueText.setVisibility(View.INVISIBLE);
            findViewById(R.id.vipActivatorLayout).setVisibility(View.GONE);
        }

        // A FIX level replaces the shown value with the FIX level's value and shows the size
        // label. It runs after the BEARER check, so with both levels the new text stays invisible.
        if (company.discount.levels.containsKey(DiscountType.FIX)) {
            findViewById(R.id.vipActivatorLayout).setVisibility(View.GONE);
            findViewById(R.id.discount_size_lbl).setVisibility(View.VISIBLE);
            discountValueText.setText(getString(R.string.discount_value, company.discount.levels.get(DiscountType.FIX).value));
        }
    }

    /**
     * Builds the VIP dialog. Its positive button asks the presenter to add the company to
     * favorites, and the result arrives in onFavoriteChanged.
     */
    private android.support.v7.app.AlertDialog createVipDialog() {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        dialogBuilder.setMessage(getString(R.string.discount_vip_instructions));
        dialogBuilder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                companyManager.addFavorite(companyId);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

        // The buttons are colored in the show listener because AlertDialog creates its buttons
        // only when the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary_app_color));
            }
        });

        return dialog;
    }

    private void openCompanyPage() {
        // Uses company.id rather than companyId, so it needs a loaded company. Source "Card" marks
        // where the page was opened from.
        Intent intent = new Intent(this, CompanyActivity.class);
        intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", company.id);
        intent.putExtra("Source", "Card");
        startActivity(intent);
    }

    private void openRegistration() {
        // RegisterService picks which registration screen comes next. The "Card" source is saved
        // in preferences before starting it, and its result returns under REQUEST_FOR_COMPANY.
        Class nextStep = registerResolver.getNextStep(this);
        prefs.edit().putString("Source", "Card").apply();
        Intent intent = new Intent(this, nextStep);

        startActivityForResult(intent, REQUEST_FOR_COMPANY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.company_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu for onActivityResult. The menu is expected to have at least two items:
        // the first is shown for non-favorites and the second for favorites.
        this.menu = menu;
        menu.getItem(0).setVisible(!favorite);
        menu.getItem(1).setVisible(favorite);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (feedbackPrompt.shouldShow()) {
                    RateDialogFragment rateDialog = RateDialogFragment.newInstance();
                    rateDialog.show(getFragmentManager(), RateDialogFragment.TAG);
                    feedbackPrompt.recordShown();
                } else {
                    closeScreen();
                }
                break;
            // Adding goes through addFavorite, and onCompanyLoaded calls loadCompany on success.
            case R.id.add_to_favorites:
                // Shows a short "adding" toast right away, while the result arrives later.
                companyManager.addFavorite(companyId);
                Toast.makeText(this, R.string.adding, Toast.LENGTH_SHORT).show();
                break;
            case R.id.remove_from_favorites:
                // Removal only shows a centered toast built from the toast_center layout. The
                // background is copied from a standard toast so it looks the same.
                Toast toast = new Toast(this);
                View toastView = getLayoutInflater().inflate(R.layout.toast_center, null, false);
                Toast tempToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toastView.setBackground(tempToast.getView().getBackground());
                TextView textView = (TextView) toastView.findViewById(R.id.toast_message);
                textView.setText(R.string.remove_from_favorites_toast);
                toast.setView(toastView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                break;

        }
        // Returns true for any item, including ones not listed above.
        return true;
    }

    public void closeScreen() {
        // From a notification, the discounts tab and the notification flag are saved in
        // preferences, and the main screen is started before this one finishes. Otherwise the
        // result is RESULT_CANCELED unless a subscription already set RESULT_OK.
        if (fromNotification) {
            prefs.edit()
                    .putString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", MenuTags.TAG_DISCOUNTS)
                    .putBoolean("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", true)
                    .apply();

            startActivity(new Intent(this, PushcardMainActivity.class));
            finish();
        } else {

            if (!activatedInResult) {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending message means a stop before the delay ends never reports the
        // beacon. Unregistering here is undone by onRestart, and analytics are flushed last.
        handler.removeMessages(SHOW_INFO);
        companyManager.removeView(this);
        discountLoader.removeListener(this);

        if (beaconController.isKnownBeacon(companyId)) {
            beaconController.setScanEnabled(false);
        }

        AnalyticsTracker.flush(this);
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCompaniesLoaded(Result<List<Company>> result, boolean initialLoading) {

    }

    @Override
    public void onCompanyLoaded(Result<FullDiscount> result, boolean fromCard) {
        // Beacon loads of other companies reach every listener too.
        if (result.isSuccess() && result.result != null && !companyId.equals(result.result.company.id)) {
            return;
        }
        if (result.isSuccess()) {
            BarcodeView code128 = (BarcodeView) findViewById(R.id.barCode);
            if (result.result != null && result.result.discount != null && result.result.discount.getBarcode() != null) {
                discountPayload = result.result;
                // Activation is checked again against the current subscription, in the same way as
                // in onCreate.
                if (PushCardApplication.currentSubscription != null) {
                    if (PushCardApplication.currentSubscription.getFullAccess()) {
                        activated = true;
                        findViewById(R.id.activateBtn).setVisibility(View.GONE);
                    } else {
                        if (PushCardApplication.currentSubscription.getActivatedCompanies() != null) {
                            for (Company company : PushCardApplication.currentSubscription.getActivatedCompanies()) {
                                if (company.companyId.equals(companyId)) {
                                    activated = true;
                                    findViewById(R.id.activateBtn).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                if (activated) {
                    barcode = discountPayload.discount.getBarcode();
                    code128.setBarcodeFormat(BarcodeFormats.getFormat(barcode.getType()));
                    ((TextView) findViewById(R.id.code)).setText(barcode.getValue());
                    findViewById(R.id.code).setVisibility(View.VISIBLE);
                    findViewById(R.id.activateBtn).setVisibility(View.GONE);

                    code128.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = BarcodeActivity.createIntent(SingleDiscountActivity.this, barcode);
                            startActivity(intent);
                        }
                    });
                } else {
                    // Without activation, the barcode is drawn from a fixed value in CODE_128 and
                    // the printed code is hidden. The activate button opens billing with this
                    // company's id.
                    barcode = new TypedValue();
                    barcode.setValue("1234567890");
                    code128.setBarcodeFormat(BarcodeFormat.CODE_128);
                    findViewById(R.id.code).setVisibility(View.GONE);
                    findViewById(R.id.activateBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SingleDiscountActivity.this, SubscribeBillingActivity.class);
                            intent.putExtra("id", companyId);
                            startActivityForResult(intent, REQUEST_FOR_SUBSCRIBE);
                        }
                    });
                }
                code128.generateBarcode(barcode.getValue());
            } else {
                // Without a barcode, the barcode and code are hidden and the holder is shown. Here
                // the activate button starts billing without the company id extra.
                code128.setVisibility(View.GONE);
                findViewById(R.id.code).setVisibility(View.GONE);
                findViewById(R.id.activateBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(SingleDiscountActivity.this, SubscribeBillingActivity.class), REQUEST_FOR_SUBSCRIBE);
                    }
                });
                findViewById(R.id.holder).setVisibility(View.VISIBLE);
            }
            companyManager.loadCompany(companyId);
        } else {
            // Any failure shows the error dialog, including a failed load for another company.
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onFavoriteChanged(Result<Boolean> result) {
        if (result.isSuccess()) {


            if (result.result) {
                company.favorite = !favorite;
                AnalyticsUserProfile.setProfileIntProperty(this, "Favorites", 1);
                Map<String, Object> data = buildEventParams();
                data.put("Source", "Card");
                AnalyticsTracker.trackEventWithProps(this, "Brand to favorite", data);
            }
            reloadPending = true;
            showDiscount();

            invalidateOptionsMenu();
        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onItemLoaded(Result<CompanyDetail> result) {
        if (result.isSuccess()) {


            company = result.result;

            if (company.discount == null || !company.discount.hasLevels()) {
                finish();
                Intent intent = new Intent(this, CompanyActivity.class);
                intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", company.id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Source", "Card");
                startActivity(intent);
                onStop();
            } else {
                showDiscount();
                companyManager.setFavoriteNotify(companyId, company.discount.level == DiscountType.VIP);
            }

        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onDiscountApplied(Result<Boolean> result) {

    }

    @Override
    public void onDiscountsLoaded(Result<List<Discount>> result) {

    }

    @Override
    public void onNoData() {

    }

    @Override
    public void onClick(View v) {

        // Set for the logo and the company title only. After the switch, these two either show the
        // rate dialog or open the company page.
        boolean isSliderEmpty = false;

        switch (v.getId()) {
            // The instructions open the VIP dialog, and the activate text starts registration,
            // whose result is handled in onActivityResult.
            case R.id.discount_vip_instructions:
                createVipDialog().show();
                break;
            case R.id.discount_vip_activate:
                openRegistration();
                break;
            case R.id.discount_logo:
                //falls down
            case R.id.discount_in_company_text:
                isSliderEmpty = true;
                break;
        }
        if (isSliderEmpty) {
            if (feedbackPrompt.shouldShow()) {
                RateDialogFragment rateDialog = RateDialogFragment.newInstance();
                rateDialog.show(getFragmentManager(), RateDialogFragment.TAG);
                feedbackPrompt.recordShown();
            } else {
                openCompanyPage();
            }
        }
    }

    @Override
    public void onConnectionStateChanged(IConnectionManager.Type type, boolean isOn) {
        // super handles the change first. Only the INTERNET type turning on triggers the reload
        // below.
        super.onConnectionStateChanged(type, isOn);
        // When internet comes back, the company is loaded again.
        if (isOn && type.equals(IConnectionManager.Type.INTERNET)) {
            companyManager.loadCompany(companyId);
        }
    }

    /**
     * Builds the analytics properties from the company title and the value at the current level,
     * so it needs a loaded company. It returns a new HashMap each time, so callers such as
     * onFavoriteChanged can add their own keys.
     */
    private Map<String, Object> buildEventParams() {
        Map<String, Object> data = new HashMap<>();

        DiscountType level = company.discount.level;
        int discountValue = company.discount.getValue(level);

        data.put("Brand name", company.title);
        data.put("Discount", discountValue);

        return data;
    }
}
