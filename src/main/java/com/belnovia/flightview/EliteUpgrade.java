/*
 * Shows the subscription upgrade screen: it logs that it was displayed, sets up the toolbar and
 * starts the billing helper, which calls back through SkuDetailFetcher. When plan details arrive,
 * the three plan buttons and descriptions are filled in and wired to start payment for their plan.
 * Subscription results show a dialog, and success is also broadcast locally. Each callback posts
 * its UI work with runOnUiThread, so the helper may call from any thread.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;
import com.belnovia.analytics.FAUtil;
import com.belnovia.billing.BillingUtil;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class EliteUpgrade extends BaseAppCompatActivity implements BillingUtil.SkuDetailFetcher {

    BillingUtil mBillingUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eliteupgrade);
        FAUtil.logEvent(this, "elite_upgrade_displayed");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The activity is passed as the SkuDetailFetcher, so the callbacks below only fire once
        // this helper is initialized here.
        mBillingUtil = new BillingUtil(this, this);
        mBillingUtil.initialize();
    }

    @Override
    public void onSkuDetailsFetched(List<SkuDetails> skuDetails) {
        this.runOnUiThread(() -> {
            setPricesUi(skuDetails, mBillingUtil);
        });
    }

    @Override
    public void onSubscriptionSuccess() {
        this.runOnUiThread(() -> {
            showConfirmationDialog(getString(R.string.subscription_success_title), getString(R.string.subscription_success_message));
        });
        // The broadcast is sent at once from the calling thread, while the dialog waits for the UI
        // thread; receivers registered with LocalBroadcastManager for SUBSCRIPTION_SUCCESS are
        // told of the purchase.
        Intent subscriptionSuccess = new Intent(FVConstants.SUBSCRIPTION_SUCCESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(subscriptionSuccess);
    }

    @Override
    public void onSubscriptionFailure() {
        this.runOnUiThread(() -> {
            showConfirmationDialog(getString(R.string.subscription_failure_title), getString(R.string.subscription_failure_message));
        });
    }

    @Override
	public boolean onSupportNavigateUp() {
		// The toolbar's up arrow behaves the same as the back button.
		onBackPressed();
		return true;
	}

    // microprice = priceMicro / divider / 10000
    public static String getPriceWithCurrencyCode(String currencyCode, long microPrice, int divider) {

        DecimalFormat formatter = new DecimalFormat("##,##");
        // Both divisions are integer divisions, so fractions are truncated: 29,990,000 micros over
        // 6 gives 2,999 and then 499. The pattern groups digits in pairs, so 499 prints as 4,99
        // where the locale groups with commas, after the currency symbol as written in the en-GB
        // locale.
        long finalPrice = (microPrice/10000) / divider;

        Locale locale = new Locale("en","GB");
        Currency currency = Currency.getInstance(currencyCode);
        return (currency.getSymbol(locale) + formatter.format(finalPrice));
    }

    private void setPricesUi(List<SkuDetails> skuDetails, final BillingUtil billingUtil) {

        // Entries 0, 1 and 2 are taken as the monthly, six-month and yearly plans, matching
        // divisors 1, 6 and 12, so the list must hold at least three entries in that order; an
        // empty list leaves the screen untouched.
        if(skuDetails.isEmpty()) return;

        Button btnMonthly = findViewById(R.id.btn_monthly);
        Button btn6Monthly = findViewById(R.id.btn_6months);
        Button btnYearly = findViewById(R.id.btn_year);

        TextView txtDesc1 = findViewById(R.id.txt_description1);
        TextView txtDesc2 = findViewById(R.id.txt_description2);
        TextView txtDesc3 = findViewById(R.id.txt_description3);

        // The descriptions show each store-formatted total price, while the buttons show the
        // per-month figure computed from micros.
        txtDesc1.setText(getString(R.string.payment_description_1, skuDetails.get(0).getPrice()));
        txtDesc2.setText(getString(R.string.payment_description_2, skuDetails.get(1).getPrice()));
        txtDesc3.setText(getString(R.string.payment_description_3, skuDetails.get(2).getPrice()));

        btnMonthly.setText(getString(R.string.payment_button, getPriceWithCurrencyCode(skuDetails.get(0).getPriceCurrencyCode(), skuDetails.get(0).getPriceAmountMicros(), 1)));
        btn6Monthly.setText(getString(R.string.payment_button, getPriceWithCurrencyCode(skuDetails.get(1).getPriceCurrencyCode(),skuDetails.get(1).getPriceAmountMicros(),6)));
        btnYearly.setText(getString(R.string.payment_button, getPriceWithCurrencyCode(skuDetails.get(2).getPriceCurrencyCode(),skuDetails.get(2).getPriceAmountMicros(),12)));

        // Each button buys the plan whose price it displays and logs its own analytics event.
        btnMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingUtil.presentPayment(skuDetails.get(0));
                FAUtil.logEvent(EliteUpgrade.this, "elite_upgrade_monthly_clicked");
            }
        });

        btn6Monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingUtil.presentPayment(skuDetails.get(1));
                FAUtil.logEvent(EliteUpgrade.this, "elite_upgrade_6months_clicked");
            }
        });

        btnYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingUtil.presentPayment(skuDetails.get(2));
                FAUtil.logEvent(EliteUpgrade.this, "elite_upgrade_yearly_clicked");
            }
        });
    }

    void showConfirmationDialog(String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
        // Button colours are set in onShow because the dialog's buttons are only available once it
        // is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
        alertDialog.show();
    }
}
