/*
 * Shows three plan cards (free, monthly and yearly), keeps the chosen one in selectedPlan, and
 * enables the activate button only while the terms checkbox is ticked. The free plan opens a share
 * chooser limited to matching apps. If the chooser returns after a 7-second delay has passed, the
 * activity records a "share" subscription for the card id taken from the launching intent. Paid
 * plans start a Play subscription through BillingProcessor, and a completed purchase is passed on
 * to the application's SubscribeModel. The model reports back through onResult, which stores a
 * successful subscription and always finishes the activity; billing errors finish it with
 * RESULT_CANCELED.
 */
package com.melvetra.pushcard.subscribe_billing;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.subscribe.SubscribeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance acts both as the billing library's handler and as the SubscribeModel callback, so
 * purchase events and server results arrive at the same activity.
 */
public class SubscribeBillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, SubscribeModel.ResultCallback {

    private TextView monthlyLbl;
    private TextView monthlyCondition;
    private TextView monthlyDescription;
    private View monthlyRadioButton;
    private View monthlyView;
    private TextView freeLbl;
    private TextView freeCondition;
    private TextView freeDescription;
    private View freeRadioButton;
    private View freeView;
    private TextView yearlyLbl;
    private TextView yearlyCondition;
    private TextView yearlyDescription;
    private TextView activateButton;
    private Toolbar toolbar;
    private View yearlyRadioButton;
    private View yearlyView;
    private CheckBox checkConditions;
    private TextView checkText;

    private ConstraintLayout layout;
    private TextView pushCardText;

    /**
     * Holds "free", "vip30" or "vip365". The two paid values are passed straight to
     * billingProcessor.subscribe as product ids and compared again in onProductPurchased, so the
     * three must stay in step.
     */
    private String selectedPlan="free";

    /**
     * Built and initialized in onCreate before any click listener exists, so purchase() always
     * finds it set.
     */
    private BillingProcessor billingProcessor;
    /**
     * Read from the "id" extra of the launching intent and sent as the only list element of the
     * share subscription; it is null if the extra is absent.
     */
    private String cardId;
    /**
     * Written by the delayed runnable and read in onActivityResult; both run on the main looper,
     * so no synchronization is used.
     */
    boolean shareDelayPassed=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biling);
        layout=(ConstraintLayout)findViewById(R.id.layout);
        pushCardText=(TextView)findViewById(R.id.pushcardText);

        // Passing this as the handler routes onProductPurchased, onBillingError and the other
        // callbacks to this activity; initialize() binds the billing service.
        billingProcessor = new BillingProcessor(this,"YOUR_GOOGLE_PLAY_LICENSE_KEY",this);
        billingProcessor.initialize();

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Read once here; a later intent delivered to the same instance does not change it.
        cardId=getIntent().getStringExtra("id");

        freeView=findViewById(R.id.freeView);
        freeLbl=(TextView)findViewById(R.id.freeLbl);
        freeDescription=(TextView)findViewById(R.id.freeDescription);
        freeCondition=(TextView)findViewById(R.id.freeCondition);
        freeRadioButton=findViewById(R.id.freeRadioButton);

        monthlyView=findViewById(R.id.monthlyView);
        monthlyLbl=(TextView)findViewById(R.id.monthlyLbl);
        monthlyDescription=(TextView)findViewById(R.id.monthlyDescription);
        monthlyCondition=(TextView)findViewById(R.id.monthlyCondition);
        monthlyRadioButton=findViewById(R.id.monthlyRadioButton);

        yearlyView=findViewById(R.id.yearlyView);
        yearlyLbl=(TextView)findViewById(R.id.yearlyLbl);
        yearlyDescription=(TextView)findViewById(R.id.yearlyDescription);
        yearlyCondition=(TextView)findViewById(R.id.yearlyCondition);
        yearlyRadioButton=findViewById(R.id.yearlyRadioButton);

        activateButton=(TextView)findViewById(R.id.activateButton);
        checkConditions=(CheckBox) findViewById(R.id.checkConditions);
        checkText=(TextView)findViewById(R.id.checkText);

        // Gives the free card the selected look at start so the screen matches the default
        // selectedPlan of "free" before any tap.
        freeView.setBackground(ContextCompat.getDrawable(this,R.drawable.rectangle_rounded_white_fill_red_stroke));
        freeDescription.setTextColor(getResources().getColor(R.color.new_green_button_default));
        freeRadioButton.setBackground(ContextCompat.getDrawable(this,R.drawable.check_green));
        freeCondition.setTextColor(Color.BLACK);

        // Each card listener does the same swap: the tapped card gets the red-stroke background,
        // green description, green check and black condition text, the other two get the grey
        // styles, then selectedPlan is set. Adding a plan means changing every listener.
        freeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                freeView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_white_fill_red_stroke));
                freeDescription.setTextColor(getResources().getColor(R.color.new_green_button_default));
                freeRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.check_green));
                freeCondition.setTextColor(Color.BLACK);


                monthlyView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_grey));
                monthlyDescription.setTextColor(getResources().getColor(R.color.colorBlueGrayText));
                monthlyRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.white_circle_grey_stroke));
                monthlyCondition.setTextColor(ContextCompat.getColor(SubscribeBillingActivity.this,R.color.colorBlueGrayText));

                yearlyView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_grey));
                yearlyDescription.setTextColor(getResources().getColor(R.color.colorBlueGrayText));
                yearlyRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.white_circle_grey_stroke));
                yearlyCondition.setTextColor(ContextCompat.getColor(SubscribeBillingActivity.this,R.color.colorBlueGrayText));

                selectedPlan="free";
            }
        });
        monthlyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monthlyView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_white_fill_red_stroke));
                monthlyDescription.setTextColor(getResources().getColor(R.color.new_green_button_default));
                monthlyRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.check_green));
                monthlyCondition.setTextColor(Color.BLACK);


                freeView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_grey));
                freeDescription.setTextColor(getResources().getColor(R.color.colorBlueGrayText));
                freeRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.white_circle_grey_stroke));
                freeCondition.setTextColor(ContextCompat.getColor(SubscribeBillingActivity.this,R.color.colorBlueGrayText));

                yearlyView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_grey));
                yearlyDescription.setTextColor(getResources().getColor(R.color.colorBlueGrayText));
                yearlyRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.white_circle_grey_stroke));
                yearlyCondition.setTextColor(ContextCompat.getColor(SubscribeBillingActivity.this,R.color.colorBlueGrayText));
                // This id must equal the one onProductPurchased maps to "vip_month".
                selectedPlan="vip30";
            }
        });
        yearlyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearlyView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_white_fill_red_stroke));
                yearlyDescription.setTextColor(getResources().getColor(R.color.new_green_button_default));
                yearlyRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.check_green));
                yearlyCondition.setTextColor(Color.BLACK);


                monthlyView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_grey));
                monthlyDescription.setTextColor(getResources().getColor(R.color.colorBlueGrayText));
                monthlyRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.white_circle_grey_stroke));
                monthlyCondition.setTextColor(ContextCompat.getColor(SubscribeBillingActivity.this,R.color.colorBlueGrayText));

                freeView.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.rectangle_rounded_grey));
                freeDescription.setTextColor(getResources().getColor(R.color.colorBlueGrayText));
                freeRadioButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.white_circle_grey_stroke));
                freeCondition.setTextColor(ContextCompat.getColor(SubscribeBillingActivity.this,R.color.colorBlueGrayText));

                // This id must equal the one onProductPurchased maps to "vip_year".
                selectedPlan="vip365";
            }
        });

        checkText.setText(Html.fromHtml("Я согласен с <a href='http://app-site.example/oferta/'>условиями предоставления сервиса</a>"));
        checkText.setClickable(true);
        // LinkMovementMethod is what makes the anchor from Html.fromHtml respond to taps; without
        // it the link is drawn but does nothing.
        checkText.setMovementMethod(LinkMovementMethod.getInstance());

        // The button's state changes only here. Its state before the first toggle comes from the
        // layout and is not set in code.
        checkConditions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    activateButton.setEnabled(true);
                    activateButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.green_new_button));
                } else {
                    activateButton.setEnabled(false);
                    activateButton.setBackground(ContextCompat.getDrawable(SubscribeBillingActivity.this,R.drawable.grey_new_button));
                }
            }
        });
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedPlan decides the path: "free" goes to sharing, and any other value is
                // sent to purchase() as a product id.
                if(selectedPlan.equals("free")){
                    Intent shareIntent = new Intent();
                    List<Intent> target = new ArrayList<Intent>();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Привет, советую скачать это приложение\nhttp://app-site.example");
                    shareIntent.setType("text/plain");

                    // Lists every activity that accepts a plain-text ACTION_SEND. If the list is
                    // empty, the tap does nothing.
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
                    if (!resInfo.isEmpty()){
                        for (ResolveInfo resolveInfo : resInfo) {
                            // Each package name is lowercased and checked against a fixed list of
                            // substrings for messaging, social, mail and SMS apps. Every match
                            // gets its own intent pinned to that package, carrying share text with
                            // an added query parameter, unlike the generic shareIntent, which is
                            // never launched.
                            if (resolveInfo.activityInfo.packageName.toLowerCase().contains("vkontakte")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("twitter")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("facebook")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("telegram")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("challegram")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("whatsapp")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("viber")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("sms")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("slack")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("skype")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("mail")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("mms")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("com.google.android.gm")||
                                    resolveInfo.activityInfo.packageName.toLowerCase().contains("com.google.android.apps.messaging")){
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.setPackage(resolveInfo.activityInfo.packageName.toLowerCase());
                                intent.putExtra(Intent.EXTRA_TEXT, "Привет, советую скачать это приложение\nhttp://app-site.example/?share=t");
                                target.add(intent);
                            }
                        }
                        // The last matched intent becomes the chooser's main target, and the rest
                        // are offered as EXTRA_INITIAL_INTENTS, so the chooser shows only the
                        // filtered apps. With matches A, B and C, C is the main target and A and B
                        // are the extra entries.
                        Intent chooser = Intent.createChooser(target.remove(target.size()-1), "Поделиться картой");
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, target.toArray(new Parcelable[]{}));
                        // Request code 799 is what onActivityResult uses to recognise the return
                        // from this chooser.
                        startActivityForResult(chooser, 799);
                        // The share only counts once 7 seconds have passed after opening the chooser
                        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable was posted through the looper of the click thread,
                                // so this write and the read in onActivityResult happen on the
                                // same thread.
                                shareDelayPassed=true;
                            }
                        },7000);
                    }

                } else {
                    // Paid plans skip the share logic entirely.
                    purchase(selectedPlan);
                }
            }
        });
    }
    /**
     * Swaps the plan layout for pushCardText before the billing flow starts. Nothing here restores
     * the layout; the error path closes the activity instead.
     */
    private void purchase(String type){
        layout.setVisibility(View.GONE);
        pushCardText.setVisibility(View.VISIBLE);
        // Without Play billing the library refuses at once and calls back nothing
        if (!billingProcessor.subscribe(this, type)) {
            // onBillingError ignores both arguments, so the null throwable and this code only lead
            // to RESULT_CANCELED and finish().
            onBillingError(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        setResult(RESULT_OK);
        if(productId.equals("vip30")){
            Toast.makeText(this,"Приятных покупок. VIP статус активирован на 1 месяц!", Toast.LENGTH_SHORT).show();
            // The cast requires the Application object to implement AppComponent, otherwise this
            // throws ClassCastException.
            SubscribeModel subscriptionManager = ((AppComponent)getApplication()).getSubscriptionManager();
            // The callback is registered before setSubscription so the result of this request
            // comes back to onResult on this activity.
            subscriptionManager.setResultCallback(this);
            subscriptionManager.setSubscription("vip_month","",new ArrayList<String>());
        } else if(productId.equals("vip365")) {
            Toast.makeText(this, "Приятных покупок. VIP статус активирован на 1 год!", Toast.LENGTH_SHORT).show();
            SubscribeModel subscriptionManager = ((AppComponent)getApplication()).getSubscriptionManager();
            subscriptionManager.setResultCallback(this);
            subscriptionManager.setSubscription("vip_year","",new ArrayList<String>());
        }


    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if(requestCode==(799)&&shareDelayPassed){
            Toast.makeText(this, "Карта скидки активирована на 1 месяц.\nПриятных покупок!", Toast.LENGTH_SHORT).show();
            SubscribeModel subscriptionManager = ((AppComponent)getApplication()).getSubscriptionManager();
            subscriptionManager.setResultCallback(this);

            // The share subscription is tied to the one card id from the launching intent.
            ArrayList<String> list=new ArrayList<>();
            list.add(cardId);
            // No setResult is called on this path, so if onResult does not see success, the caller
            // receives Android's default RESULT_CANCELED.
            subscriptionManager.setSubscription("share","",list);

        }
    }

    @Override
    public void onResult(Result<Subscription> result) {
        if(result.isSuccess() && result.result.getFullAccess()!=null) {
            PushCardApplication.currentSubscription=result.result;
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingInitialized() {

    }
}
