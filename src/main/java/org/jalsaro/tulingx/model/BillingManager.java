/*
 * Wraps a Play Billing client for subscription purchases and keeps accepted purchases in Realm as
 * PurchaseRecord rows. The constructor opens the billing connection and a Realm instance.
 * Connection callbacks store the setup response code, which isReady checks, and after a disconnect
 * a new connection is tried one second later. startPurchase looks up the SKU details and launches
 * the purchase UI; results return through onPurchasesUpdated, and handlePurchase checks each
 * purchase with AccountService, acknowledges it, and then savePurchase writes it. Outcomes are
 * reported to the PurchaseScreen given to setActivity.
 */
package org.jalsaro.tulingx.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.jalsaro.tulingx.R;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Stays null until setActivity is called; while it is null, notifySuccess and notifyError do
     * nothing, and startPurchase goes straight to its failure branch.
     */
    private Activity activity = null;
    private String TAG = "BillingManager";
    private BillingClient billingClient;
    /**
     * -1 means there is no working connection; otherwise this holds the last setup response code,
     * and only OK makes isReady true.
     */
    private int billingResponseCode = -1;
    private Context mContext;
    private Boolean showMessages;
    /**
     * Opened in the constructor on the creating thread and closed in finalize; a Realm instance is
     * confined to the thread that opened it.
     */
    private Realm realm = null;

    /**
     * Moves work onto the main looper thread, where the Realm transactions below are started.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingManager(Context context, boolean isShowMessage) {
        Log.d(TAG, "enter BillingManager");
        this.mContext = context;
        this.showMessages = isShowMessage;

        // setListener(this) routes purchase results to onPurchasesUpdated; enablePendingPurchases
        // must be called before build.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "onBillingServiceDisconnected()");
                // Marks the client unready at once, so isReady returns false while the reconnect
                // is in progress.
                billingResponseCode = -1;
                try {
                    // Waits one second on the callback's thread before retrying; an interrupt only
                    // cuts the wait short.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    System.err.format("IOException: %s%n", ex);
                }
                reconnectBillingClient();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "onBillingSetupFinished() response: " + billingResult.getResponseCode());
                // Any code other than OK leaves isReady false until a later setup succeeds.
                billingResponseCode = billingResult.getResponseCode();
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                }
            }
        });

        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void finalize() {
        // finalize runs only when the garbage collector reclaims this object, so the Realm stays
        // open until then.
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * notifySuccess forwards to the screen's showLoadError and notifyError forwards to
     * showPlanError. Both cast the activity, so the cast throws ClassCastException if it isn't a
     * PurchaseScreen.
     */
    private void notifySuccess(final int msgId) {
        if (activity != null) {
            ((PurchaseScreen) activity).showLoadError(msgId);
        }
    }

    private void notifyError(final int msgId) {
        if (activity != null) {
            ((PurchaseScreen) activity).showPlanError(msgId);
        }
    }

    /**
     * The activity must be a PurchaseScreen, which the results are reported to.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses the same retry loop as the constructor's listener: each disconnect waits one second and
     * calls this method again, so retries continue until setup reports back. No retry is made when
     * the client or the context is null.
     */
    private void reconnectBillingClient() {
        Log.d("TAG", "reconnectBllingClient");
        if (billingClient != null && mContext != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "restart onBillingServiceDisconnected()");
                    billingResponseCode = -1;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        System.err.format("IOException: %s%n", ex);
                    }
                    reconnectBillingClient();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.i(TAG, "restart onBillingSetupFinished() response: " + billingResult.getResponseCode());
                    billingResponseCode = billingResult.getResponseCode();
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    }
                }
            });
        }
    }

    /**
     * Asks the connected client whether subscriptions are supported. It returns true only for OK
     * and logs any other code.
     */
    public boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public boolean isReady() {
        return billingClient != null && billingResponseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * queryPurchases returns the subscriptions the client already knows about, synchronously. Each
     * one goes through handlePurchase with messages off, so acknowledging and saving happen
     * without notifying the screen. An empty list or a non-OK response does nothing.
     */
    private void restorePurchases() {
        if (isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchasesResult.getPurchasesList().isEmpty() == false) {
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        handlePurchase(purchase, false);
                    }
                }
            }
        }
    }

    private void removeInvalidPurchases() {
        if (realm != null) {
            // The transaction body runs on a Realm background thread with its own instance, which
            // is why the query uses the parameter and not the field.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<PurchaseRecord> purchases = realm.where(PurchaseRecord.class).findAll();
                    for (int i = 0; i < purchases.size(); i++) {
                        PurchaseRecord purchaseRecord = purchases.get(i);
                        // Each stored record is checked again with AccountService using the app's
                        // package name; records reported as invalid are deleted in the same
                        // transaction.
                        if (purchaseRecord != null && true == AccountService.isPurchaseInvalid(purchaseRecord.getProductId(), purchaseRecord.getPurchaseToken(), mContext.getPackageName())) {
                            purchaseRecord.deleteFromRealm();
                        }
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    /**
     * Does nothing unless the client is connected. The cleanup is posted to the main looper
     * because executeTransactionAsync has to be called from a looper thread, and the post means it
     * runs after this call returns.
     */
    public void syncPurchases() {
        if (isReady()) {
            restorePurchases();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeInvalidPurchases();
                }
            });
        }
    }

    public void startPurchase(String purchaseId, String oldPurchaseId) {
        Log.d(TAG, "enter queryPurchases, purchaseId = " + purchaseId + ", mActivity = " + activity);
        if (isReady() && activity != null) {
            Log.d(TAG, "enter queryPurchases222, purchaseId = " + purchaseId);
            List<String> skuList = new ArrayList<>();
            // The lookup asks for the requested SKU plus one more, but only the entry whose getSku
            // equals purchaseId is bought, so the extra result does not affect which SKU is
            // purchased.
            skuList.add(purchaseId);
            skuList.add("Tulingx");

            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            Log.e(TAG, "onSkuDetailsResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , skuDetailsList = " + skuDetailsList);

                            if (skuDetailsList != null && skuDetailsList.isEmpty() == false) {
                                // Obtain the SkuDetails for the SKU of interest.
                                SkuDetails skuToPurchase = null;

                                // If several entries matched, the last one would win.
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Log.e(TAG, "onSkuDetailsResponse skuDetails = " + skuDetails.toString());
                                    if (purchaseId.equals(skuDetails.getSku())) {
                                        skuToPurchase = skuDetails;
                                    }
                                }

                                //try to buy
                                if (skuToPurchase != null) {
                                    launchBillingFlow(skuToPurchase, oldPurchaseId);
                                    Log.d(TAG, "begin to pay, details = " + skuToPurchase.toString());
                                } else {
                                    // 0 is passed as the message id on each failure path in this
                                    // method.
                                    notifyError(0);
                                }
                            } else {
                                notifyError(0);
                            }
                        }
                    });
        } else {
            // Covers both a missing connection and a missing activity; with no activity the
            // notification is dropped as well.
            notifyError(0);
        }
    }

    public void launchBillingFlow(SkuDetails skuDetails, String oldPurchaseId) {
        Log.d(TAG, "startPay");
        BillingFlowParams billFlowParams;
        // The literal string "null" is treated like null. For example, oldPurchaseId "null"
        // launches a plain purchase, while any other non-null value goes to setOldSku so the new
        // subscription replaces that one.
        if (oldPurchaseId != null && !oldPurchaseId.equals("null")) {
            billFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setOldSku(oldPurchaseId).build();
        } else {
            billFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        }
        // Opens the Play purchase UI over the activity. Only the launch code is logged here; the
        // outcome arrives later in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, billFlowParams);
        Log.d(TAG, "launchBillingFlow result = " + result.getResponseCode());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.e(TAG, "onPurchasesUpdated code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());
        int responseCode = billingResult.getResponseCode();
        // An OK code with a null list falls through to the error branch. A cancellation is
        // reported through notifySuccess with the cancel hint.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // showMessage is true here, so the user sees the result of the purchase they just
                // made.
                handlePurchase(purchase, true);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            notifySuccess(R.string.premium_subscription_cancel_hint);
        } else {
            notifyError(R.string.premium_billing_erro_hint);
        }
    }

    void handlePurchase(final Purchase purchase, final boolean showMessage) {
        Log.d(TAG, "handlePurchase, isShow = " + showMessage);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Verification runs before any acknowledgment. A purchase that fails it is neither
            // acknowledged nor saved, and it produces an error message only when showMessage is
            // set.
            if (AccountService.verifyPurchase(purchase.getSku(), purchase.getPurchaseToken(), mContext.getPackageName()) == false) {
                if (showMessage) {
                    notifyError(R.string.premium_purchase_check_erro_hint);
                }
            } else {
                // Only unacknowledged purchases are acknowledged and saved. A purchase that is
                // already acknowledged skips savePurchase and goes straight to the message below.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The acknowledge callback hands the save to the main looper, so
                                // savePurchase starts its async transaction on a looper thread.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        savePurchase(purchase, showMessage);
                                    }
                                });

                            }
                        }
                    });
                }
                if (showMessage) {
                    // Sent as soon as verification passes, before the acknowledgment result
                    // arrives.
                    notifySuccess(0);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        }
    }

    /**
     * Writes a PurchaseRecord with the purchase's JSON, token, signature, SKU and time. Then,
     * whether the write succeeds or fails, it asks AccountService whether the purchase is invalid,
     * and if it is, deletes the record that matches both the token and the SKU.
     */
    private void savePurchase(final Purchase purchase, final boolean showMessage) {
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                PurchaseRecord newRecord = realm.createObject(PurchaseRecord.class);
                newRecord.setOriginalJson(purchase.getOriginalJson());
                newRecord.setPurchaseToken(purchase.getPurchaseToken());
                newRecord.setSignature(purchase.getSignature());
                newRecord.setProductId(purchase.getSku());
                newRecord.setPurchaseTime(purchase.getPurchaseTime());
                realm.copyToRealm(newRecord);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // The callbacks run on the thread that started the transaction, so the realm field
                // can start the follow-up transaction from here.
                if (true == AccountService.isPurchaseInvalid(purchase.getSku(), purchase.getPurchaseToken(), mContext.getPackageName())) {
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            PurchaseRecord record = realm.where(PurchaseRecord.class).equalTo("purchaseToken", purchase.getPurchaseToken()).equalTo("productId", purchase.getSku()).findFirst();
                            record.deleteFromRealm();
                            if (showMessage) {
                                // The success hint is sent only on this invalid-purchase path,
                                // from inside the background transaction.
                                notifySuccess(R.string.premium_billing_succeed_hint);
                            }
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                        }
                    });
                }
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // The error path repeats the check, with a null guard because the failed write may
                // have left no record.
                if (true == AccountService.isPurchaseInvalid(purchase.getSku(), purchase.getPurchaseToken(), mContext.getPackageName())) {
                    realm.executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            PurchaseRecord record = realm.where(PurchaseRecord.class).equalTo("purchaseToken", purchase.getPurchaseToken()).equalTo("productId", purchase.getSku()).findFirst();
                            if (record != null) {
                                record.deleteFromRealm();
                            }
                            if (showMessage) {
                                notifySuccess(R.string.premium_billing_succeed_hint);
                            }
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                        }
                    });

                }
            }
        });
    }
}
