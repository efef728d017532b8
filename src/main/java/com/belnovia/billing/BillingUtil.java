package com.belnovia.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Elite subscriptions through Google Play Billing. initialize() connects to Play, asks for the
 * three subscriptions (monthly, 6 months, yearly) and acknowledges bought subscriptions that are
 * not acknowledged yet; presentPayment() starts Play's purchase screen. Without the Play Store the
 * connection fails, nothing is fetched and nothing is bought.
 */
public class BillingUtil implements PurchasesUpdatedListener {
    private static final String TAG = "BillingUtil";

    /** Play Console product ids of the subscriptions, in the order the upgrade screen shows them. */
    private static final String SKU_MONTHLY = "elite_monthly";
    private static final String SKU_6_MONTHS = "elite_6months";
    private static final String SKU_YEARLY = "elite_yearly";
    private static final List<String> SKUS = Arrays.asList(SKU_MONTHLY, SKU_6_MONTHS, SKU_YEARLY);

    /**
     * Told about the subscriptions on offer and how a purchase ended. Calls may come on any
     * thread.
     */
    public interface SkuDetailFetcher {
        /** The three subscriptions, in the order monthly, 6 months, yearly. */
        void onSkuDetailsFetched(List<SkuDetails> skuDetails);

        void onSubscriptionSuccess();

        void onSubscriptionFailure();
    }

    private final Activity mActivity;
    private final SkuDetailFetcher mFetcher;
    private final BillingClient mBillingClient;

    /**
     * @param fetcher may be null when only the purchases are to be checked, as at startup
     */
    public BillingUtil(Activity activity, SkuDetailFetcher fetcher) {
        mActivity = activity;
        mFetcher = fetcher;
        mBillingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public void initialize() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "billing setup failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    return;
                }
                if (mFetcher != null) {
                    querySkuDetails();
                }
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            acknowledge(purchase);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    /**
     * Hands the subscriptions to the fetcher once Play knows all three.
     */
    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<String>(SKUS))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                Log.d(TAG, "subscription query failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                return;
            }
            List<SkuDetails> ordered = new ArrayList<SkuDetails>();
            for (String sku : SKUS) {
                for (SkuDetails details : skuDetailsList) {
                    if (sku.equals(details.getSku())) {
                        ordered.add(details);
                        break;
                    }
                }
            }
            if (ordered.size() == SKUS.size()) {
                mFetcher.onSkuDetailsFetched(ordered);
            } else {
                Log.d(TAG, "Play knows " + ordered.size() + " of the " + SKUS.size() + " subscriptions");
            }
        });
    }

    /**
     * Opens Play's purchase screen; the outcome arrives in onPurchasesUpdated, also when the
     * purchase could not be started (the library hands that result on too).
     */
    public void presentPayment(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "purchase not started: " + result.getResponseCode() + " " + result.getDebugMessage());
        }
    }

    /**
     * A cancelled purchase is not a failure; a pending one reports nothing until Play completes it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    acknowledge(purchase);
                    if (mFetcher != null) {
                        mFetcher.onSubscriptionSuccess();
                    }
                }
            }
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (mFetcher != null) {
                mFetcher.onSubscriptionSuccess();
            }
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "purchase failed: " + code + " " + billingResult.getDebugMessage());
            if (mFetcher != null) {
                mFetcher.onSubscriptionFailure();
            }
        }
    }

    /**
     * Play refunds a subscription that is not acknowledged within three days.
     */
    private void acknowledge(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(params, result ->
                Log.d(TAG, "acknowledge " + purchase.getSkus() + ": " + result.getResponseCode()));
    }
}
