/*
 * A debug menu screen that lists named test actions and runs the one the user taps, such as
 * opening test screens, logging out, deleting the account, faking premium upgrades, seeding
 * rewards data and overriding the device model or location. onCreate calls initItems, which fills
 * two parallel lists, titles for the ListView adapter and ActionCallback handlers, so a row's
 * position selects its handler in onItemClick. Most handlers that talk to a service show the
 * shared progressDialog first and rely on their completion callback to dismiss it. Successful
 * upgrade paths restart SmartTaskActivity with the "from_premium" extra and finish this screen;
 * logout routes to a first-run or login screen depending on a saved login type.
 */
package com.sytevia.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserRewards;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.billing.util.EdoPurchaseQuery;
import com.sytevia.billing.util.Purchase;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoEvernoteUtils;
import com.sytevia.op.EdoGoogleApiHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.ui30.DebugActivity;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.LoginActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.AESEncrypter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own list click listener, so tapping a row goes straight to onItemClick,
 * which looks up the handler by row index.
 */
public class TestToolsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = "TestToolsActivity";

    /**
     * Kept index-aligned with itemString: entry i is the handler for the row titled
     * itemString.get(i). Both are filled only by addItems, which appends to them together.
     */
    private List<ActionCallback> itemActions;
    private List<String> itemString;

    /**
     * Mirrors the access type last pushed to the data service by the two "Switch ... Premium User"
     * actions: 1 after switching to premium, 0 after switching back. It is static, so the value
     * outlives this activity instance.
     */
    public static int accessType = 0;

    /**
     * Within this class it is only ever set to true, when the user confirms a looked-up address,
     * and it is then passed to EdoLocationManager.simulateLocation.
     */
    public static boolean isSimulateLocation = false;


    /**
     * Created in onCreate and shared by every action that waits on a service. The handlers below
     * read it only when they run, after onCreate, so it is set by then. Each flow shows it before
     * starting work and its completion callback dismisses it.
     */
    EdoDialogFragment progressDialog;

    private ActionCallback contactTest = new ActionCallback() {
        @Override
        public void itemCallback() {
            Intent intent = new Intent(TestToolsActivity.this, TestContactActivity.class);
            startActivity(intent);
        }
    };

    private ActionCallback debugUI = new ActionCallback() {
        @Override
        public void itemCallback() {
            Intent intent = new Intent(TestToolsActivity.this, TestActivity.class);
            startActivity(intent);
        }
    };

    private ActionCallback debugInfo = new ActionCallback() {
        @Override
        public void itemCallback() {
            Intent intent = new Intent(TestToolsActivity.this, DebugActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Asks for confirmation first; only the positive button reaches logoutUser. The null listener
     * means cancelling does nothing.
     */
    private ActionCallback logoutAction = new ActionCallback() {
        @Override
        public void itemCallback() {
            EdoDialogHelper.confirm(TestToolsActivity.this, R.string.are_you_sure_to_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    logoutUser();
                }
            }, null);
        }
    };


    /**
     * Confirms before calling deleteMyAccount. On server success that path ends in logoutUser, so
     * a confirmed delete also signs the user out.
     */
    private ActionCallback deleteAccount = new ActionCallback() {
        @Override
        public void itemCallback() {
            EdoDialogHelper.confirm(TestToolsActivity.this, R.string.are_you_sure_to_disconnect_the_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    deleteMyAccount();
                }
            }, null);
        }
    };

    private ActionCallback inappPurchase = new ActionCallback() {
        @Override
        public void itemCallback() {
            Intent intent = new Intent(TestToolsActivity.this, TestPurchaseActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Sets access type 1 on the data service and in the static mirror, then brings
     * SmartTaskActivity to the front. CLEAR_TOP with SINGLE_TOP reuses an existing instance and
     * closes any activities above it, and finish() removes this screen as well.
     */
    private ActionCallback switchToPremium = new ActionCallback() {
        @Override
        public void itemCallback() {
            IEdoDataService dataService = EdoApplication.getDataService();
            dataService.setAccessType(1);
            TestToolsActivity.accessType = 1;

            Intent intent = new Intent(TestToolsActivity.this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("from_premium", true);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Same sequence as switchToPremium but with access type 0, and it still passes "from_premium"
     * true to SmartTaskActivity.
     */
    private ActionCallback switchFromPremium = new ActionCallback() {
        @Override
        public void itemCallback() {
            IEdoDataService dataService = EdoApplication.getDataService();
            dataService.setAccessType(0);
            TestToolsActivity.accessType = 0;

            Intent intent = new Intent(TestToolsActivity.this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("from_premium", true);
            startActivity(intent);
            finish();
        }
    };

    private EdoPurchaseHelper purchaseHelper;
    /**
     * Builds a subscription Purchase from a fixed receipt JSON and signature and sends it through
     * EdoPurchaseHelper for receipt validation. The outcome arrives in mPurchaseCallback, which is
     * shared with the free-trial upgrade.
     */
    private ActionCallback upgradeUserToPremium = new ActionCallback() {
        @Override
        public void itemCallback() {
            String userAccount = UserManager.getInstance().getUserName();

            purchaseHelper = new EdoPurchaseHelper(TestToolsActivity.this, userAccount);

            // Fixed sample receipt and signature, used as given. The Purchase constructor parses
            // them, and any exception is only printed.
            String jsonStr = "{\"orderId\":\"12999763169054705758.1314159986994678\",\"packageName\":\"com.sytevia\",\"productId\":\"edo_premium_monthly_s5\",\"purchaseTime\":1394157609530,\"purchaseState\":0,\"developerPayload\":\"tester@mail.example\",\"purchaseToken\":\"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx\"}";
            String signature = "bb7ly6adc67FyrTFtvJ8NIcTRaNa6imCPyE9H2cbzYwhmgfH4qKNUlUvdznM/Ca2WySFa0zVBIYHSRxjGFckjzTNNdv+WuiJ/KZ5Uv14uUu8fsJeTpzPkQPlFEM9IUvQZU6eFVZ1bOlKcOa8cvrYkJY+wpW8ye/NZFGRXQqTBBJGBEucU35FpBR6Gscc2jNZUM/SYzHjXNd/nTIiXji92en/mP+hvES55faX0ZEdbrPPBcvIQs2R/0Fd0SICu9RKjyefsZLGNu5Js5UMlBssG0J5IBN1gn9BYMNXAUL2ToBbPphh80SKHc+zeCDRrv9wKJHsijyQU+0+lV6cLf6GbQ==";

            Purchase p = null;
            try {
                p = new Purchase("subs", jsonStr, signature);
            } catch (Exception ex){
                ex.printStackTrace();
            }


            // The dialog is shown before the validation call and is dismissed in mPurchaseCallback
            // whatever the result.
            progressDialog.show(getSupportFragmentManager(), "loading");
            purchaseHelper.validateInAppPurchaseReceipt(p, mPurchaseCallback);
        }
    };


    /**
     * Shared completion handler for both purchase-helper upgrades. A result of 0 counts as success
     * and restarts SmartTaskActivity as premium; any other value only shows a failure toast and
     * leaves this screen open.
     */
    EdoOpHelperCallback mPurchaseCallback = new EdoOpHelperCallback() {

        @Override
        public void callback(final int request, final int result, final String resultObject, final HashMap<String, Object> extras) {

            Log.d(TAG, "mPurchaseCallback result=" + result + " messge=" + resultObject);

            progressDialog.dismiss();

            if (result == 0) {
                // success
                Intent intent = new Intent(TestToolsActivity.this, SmartTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("from_premium", true);
                startActivity(intent);
                finish();
            } else {
                EdoDialogHelper.toast("Failed to upgrade user.");
            }

        }
    };


    /**
     * Two-step upgrade through EdoEvernoteUtils. checkAccount runs first, and upgradeUser runs
     * only if that check reports the account qualifies. The progress dialog stays up across both
     * calls.
     */
    private ActionCallback upgradeUserByEvernote = new ActionCallback() {
        @Override
        public void itemCallback() {
            UserManager um = UserManager.getInstance();
            String accId = um.getAccountId(25, null);
            final String token = um.getAccessToken(25, null);
            final String packageName = getPackageName();
            // With no stored token the action logs and returns before the progress dialog is
            // shown, so nothing is left to dismiss.
            if (token == null || token.length() == 0) {
                Log.e(TAG, "Evernote not connected");
                return;
            }

            // check account upgrade first

            progressDialog.show(getSupportFragmentManager(), "loading");

            // The utils object is final so both the check callback and the follow-up upgradeUser
            // call use the same instance and credentials.
            final EdoEvernoteUtils utils = new EdoEvernoteUtils(accId, token, packageName);
            utils.checkAccount(new EdoOpHelperCallback() {
                @Override
                public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
                    Log.i(TAG, "result = " + result + "  " + resultObject);

                    // The account qualifies only when result is 0 and the text is "true" in any
                    // letter case. Then upgradeUserByEvernoteCb takes over dismissing the dialog.
                    // On any other outcome this branch has to dismiss it itself.
                    if (result == 0 && "true".equalsIgnoreCase(resultObject)) {
                        utils.upgradeUser(upgradeUserByEvernoteCb);
                    } else {
                        progressDialog.dismiss();
                        Log.i(TAG, "Evernote account not premium");
                    }
                }
            });


        }
    };

    /**
     * Final step of the two-step upgrade: it dismisses the dialog left open since checkAccount.
     * Result 0 restarts SmartTaskActivity as premium; any other value shows a failure toast.
     */
    EdoOpHelperCallback upgradeUserByEvernoteCb = new EdoOpHelperCallback() {

        @Override
        public void callback(final int request, final int result, final String resultObject, final HashMap<String, Object> extras) {

            Log.d(TAG, "upgradeUserByEvernoteCb result=" + result + " messge=" + resultObject);

            progressDialog.dismiss();

            if (result == 0) {
                // success
                Intent intent = new Intent(TestToolsActivity.this, SmartTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("from_premium", true);
                startActivity(intent);
                finish();
            } else {
                EdoDialogHelper.toast("Failed to upgrade user.");
            }

        }
    };

    /**
     * Upgrades without a store purchase by sending a receipt id built from the user name and
     * device id. The reply goes to mPurchaseCallback, like the receipt-validation upgrade.
     */
    private ActionCallback upgradeUserFreeTrial = new ActionCallback() {
        @Override
        public void itemCallback() {

            String userAccount = UserManager.getInstance().getUserName();

            purchaseHelper = new EdoPurchaseHelper(TestToolsActivity.this, userAccount);

            String deviceId = EdoUtilities.getDeviceId();

            // The receipt id depends only on the account name and the current device id, so the
            // same user on the same device id always yields the same id here.
            String receiptIdStr = AESEncrypter.genReceiptId(userAccount, deviceId);

            Log.i(TAG, "receipt = " + receiptIdStr);

            progressDialog.show(getSupportFragmentManager(), "loading");
            // The literal 2 is passed through to upgradeUser unchanged. The dialog shown just
            // above is dismissed in mPurchaseCallback.
            purchaseHelper.upgradeUser(receiptIdStr, 2, mPurchaseCallback);
        }
    };

    /**
     * Completion handler for the DELETE request sent by deleteMyAccount. It maps the HTTP status
     * to a local result and logs the user out only on success.
     */
    EdoAjaxCallback deleteMyAccountCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, String resultObject, AjaxStatus status) {
            progressDialog.dismiss();

            // The result starts at 0, so a 200 response falls through every branch and counts as
            // success.
            int resultCode = 0;
            String responseMsg = status.getMessage();
            int responseCode = status.getCode();
            Log.d(TAG, "deleteMyAccountCallback Data: " + responseCode + " " + responseMsg);
            // Statuses -101 to -103 become -4, and 304 is treated like 200. Any other non-200 code
            // becomes -1. For example, a 404 gives -1 and shows the generic failure toast instead
            // of logging out.
            if (responseCode == -101 || responseCode == -102
                    || responseCode == -103) {
                resultCode = -4;
            } else if (responseCode == 304) {
                resultCode = 0;
            } else if (responseCode != 200) {
                resultCode = -1;
            }
            if (resultCode == 0) {
                logoutUser();
            } else {
                EdoDialogHelper.toast(R.string.fail);
            }
        }
    };
    /**
     * Runs when the data service finishes logging out. It dismisses the dialog from logoutUser,
     * picks the next screen from the saved login type and finishes this activity.
     */
    private IEdoDataCallback logoutCallback = new IEdoDataCallback() {
        @Override
        public void callback(int result, Object data) {
            progressDialog.dismiss();
            // A missing login type or "0" sends the user to FirstTimeStaticActivity. Any other
            // value opens LoginActivity and is passed along as the "loginType" extra so that
            // screen can use it.
            String loginType = EdoUtilities.getAcctBackupPref("loginType");
            if (loginType == null || "0".equals(loginType)) {
                Intent intent = new Intent(TestToolsActivity.this, FirstTimeStaticActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(TestToolsActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("loginType", loginType);
                startActivity(intent);
            }
            finish();
        }
    };

    /**
     * Shows an action sheet of three environment names with index 2, the third entry, passed as
     * the sheet's index argument. The selection listener has an empty body.
     */
    private ActionCallback switchEnvironment = new ActionCallback() {
        @Override
        public void itemCallback() {
            final String[] environment = new String[] {
                    "Debug",
                    "Staging",
                    "Production"
            };
            EdoDialogFragment dialog = EdoDialogFragment.actionSheet("Select Environment", environment, 2, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show(getSupportFragmentManager(), "alert");
        }
    };

    /**
     * Prompts for an address in free text and, on OK, geocodes it through startAddrQuery. The
     * reply is handled by AddressQueryCallback, then AddressConfirmListener.
     */
    private ActionCallback simulateLocation = new ActionCallback() {
        @Override
        public void itemCallback() {
            AlertDialog.Builder builder = new AlertDialog.Builder(TestToolsActivity.this);
            builder.setTitle(getString(R.string.work_address));
            builder.setIcon(android.R.drawable.ic_dialog_info);

            final LayoutInflater factory = LayoutInflater.from(TestToolsActivity.this);

            final View textEntryView = factory.inflate(R.layout.dialog_settings, null);
            builder.setView(textEntryView);
            final EditText editInput = (EditText) textEntryView.findViewById(R.id.dialog_settings_input_edit);
            editInput.setHint("");

            editInput.setInputType(InputType.TYPE_CLASS_TEXT);

            builder.setNegativeButton(android.R.string.cancel, null);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String inputName = editInput.getText().toString();
                    // Empty input is ignored, so no query is started and no progress dialog
                    // appears. Non-empty text is queried with address type 0.
                    if (!TextUtils.isEmpty(inputName)) {
                        startAddrQuery(0, inputName);
                    }
                }
            });
            builder.create().show();

        }
    };

    /**
     * Lets the tester store a model name under the "fakeModel" preference, reusing the settings
     * dialog layout.
     */
    private ActionCallback simulateModel = new ActionCallback() {
        @Override
        public void itemCallback() {
            AlertDialog.Builder builder = new AlertDialog.Builder(TestToolsActivity.this);
            builder.setTitle("Model");
            builder.setIcon(android.R.drawable.ic_dialog_info);

            final LayoutInflater factory = LayoutInflater.from(TestToolsActivity.this);

            final View textEntryView = factory.inflate(R.layout.dialog_settings, null);
            builder.setView(textEntryView);
            final EditText editInput = (EditText) textEntryView.findViewById(R.id.dialog_settings_input_edit);

            // The hint shows the stored fake model, or the real device model when none is stored
            // or it is empty, so the tester can see the value currently in effect.
            String fakeModel = EdoUtilities.getPref("fakeModel");
            if (fakeModel == null || fakeModel.length() == 0) {
                fakeModel = EdoUtilities.getDeviceModel();
            }


            editInput.setHint(fakeModel);

            editInput.setInputType(InputType.TYPE_CLASS_TEXT);

            builder.setNegativeButton(android.R.string.cancel, null);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String inputName = editInput.getText().toString();
                    // Whatever was typed is stored, even an empty string. An empty value makes the
                    // hint fall back to the real device model the next time this dialog opens.
                    EdoUtilities.setPref("fakeModel", inputName);
                }
            });
            builder.create().show();

        }
    };

    /**
     * Offers five rewards scenarios in an action sheet. The first three replace the rewards
     * transactions with generated data, and the last two call redeemOneMonthFree with 1 or 0.
     */
    private ActionCallback rewardsProgram = new ActionCallback() {
        @Override
        public void itemCallback() {
            final String[] array = new String[]{
                    "2/3 Accepted",
                    "5/6 Accepted",
                    "Clear",
                    "Redeemed",
                    "Unredeemed"
            };
            EdoDialogFragment fragment = EdoDialogFragment.actionSheet("Choose a scenario", array, 0, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The branches follow the order of the array: 0 and 1 seed two or five sample
                    // transactions, 2 sends an empty list, 3 is "Redeemed" (1) and 4 is
                    // "Unredeemed" (0).
                    if (which == 0) {
                        rewardsOpt1();
                    } else if (which == 1) {
                        rewardsOpt2();
                    } else if (which == 2) {
                        // should clear rewards
                        rewardsClear();
                    } else if (which == 3) {
                        UserRewards.getInstance().redeemOneMonthFree(1);
                    } else if (which == 4) {
                        UserRewards.getInstance().redeemOneMonthFree(0);
                    }

                }
            });
            fragment.show(getSupportFragmentManager(), "alert");
        }
    };

    /**
     * Queries the store for the listed subscription and in-app product ids for the current user
     * and access type. A result of 0 is treated as premium and restarts SmartTaskActivity.
     */
    private ActionCallback queryPurchase = new ActionCallback() {
        @Override
        public void itemCallback() {
            Context ctx = TestToolsActivity.this;
            String ua = UserManager.getInstance().getUserName();
            int at = UserManager.getInstance().getAccessType();

            // The query is final so its own callback can dispose it once the answer arrives.
            final EdoPurchaseQuery query = new EdoPurchaseQuery(ctx, ua, at);
            List<String> subsIds = new ArrayList<String>();
            subsIds.add("edo_premium_annually_s5");
            subsIds.add("edo_premium_monthly");
            subsIds.add("edo_premium_monthly_s5");

            List<String> inappIds = new ArrayList<String>();
            inappIds.add("flashback_01");

            progressDialog.show(getSupportFragmentManager(), "loading");
            query.query(0, subsIds, inappIds, new EdoOpHelperCallback() {
                @Override
                public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
                    // The query is disposed and the dialog dismissed before the result is
                    // examined, so both happen on success and failure. A non-zero result changes
                    // nothing else and leaves this screen open.
                    query.dispose();
                    progressDialog.dismiss();
                    if (result == 0) {
                        // upgrade to premium user
                        Intent intent = new Intent(TestToolsActivity.this, SmartTaskActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("from_premium", true);
                        startActivity(intent);
                        finish();
                    }
                }
            });

        }
    };

    /**
     * Seeds two ACCEPT_FRIEND transactions, ids 1001 and 1002, worth 10 points each, 20 in all,
     * then hands them to UserRewards as JSON.
     */
    private void rewardsOpt1() {
        List<UserRewards.InvitedFriends> friendsList = new ArrayList<>();
        // Seconds since the epoch, used as both each entry's insertDate and the payload's
        // staleTime, so all seeded rows share one timestamp.
        long now = System.currentTimeMillis() / 1000;
        UserRewards.InvitedFriends invited = new UserRewards.InvitedFriends();
        invited.id = 1001;
        invited.userName = "Mary";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);

        invited = new UserRewards.InvitedFriends();
        invited.id = 1002;
        invited.userName = "John";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);

        // The payload UserRewards.updateRewards receives is a JSON object with a "transactions"
        // list and a "staleTime" value, built the same way by all three seed methods.
        HashMap<String, Object> data = new HashMap<>();
        data.put("transactions", friendsList);
        data.put("staleTime", now);

        String transactions = EdoUtilities.objToJsonString(data);

        UserRewards.getInstance().updateRewards(transactions);
    }

    /**
     * Like rewardsOpt1 but with five ACCEPT_FRIEND entries, ids 1001 to 1005, at 10 points each,
     * 50 in all.
     */
    private void rewardsOpt2() {
        List<UserRewards.InvitedFriends> friendsList = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        UserRewards.InvitedFriends invited = new UserRewards.InvitedFriends();
        invited.id = 1001;
        invited.userName = "Mary";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);

        invited = new UserRewards.InvitedFriends();
        invited.id = 1002;
        invited.userName = "John";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);

        invited = new UserRewards.InvitedFriends();
        invited.id = 1003;
        invited.userName = "John";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);

        invited = new UserRewards.InvitedFriends();
        invited.id = 1004;
        invited.userName = "John";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);

        invited = new UserRewards.InvitedFriends();
        invited.id = 1005;
        invited.userName = "John";
        invited.insertDate = now;
        invited.featureId = "ACCEPT_FRIEND";
        invited.pointsChange = 10;
        invited.payload = new HashMap<>();
        friendsList.add(invited);


        HashMap<String, Object> data = new HashMap<>();
        data.put("transactions", friendsList);
        data.put("staleTime", now);

        String transactions = EdoUtilities.objToJsonString(data);

        UserRewards.getInstance().updateRewards(transactions);
    }

    /**
     * Sends the same payload shape with an empty transactions list and a fresh staleTime, so
     * updateRewards receives no transactions.
     */
    private void rewardsClear() {
        List<UserRewards.InvitedFriends> friendsList = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;


        HashMap<String, Object> data = new HashMap<>();
        data.put("transactions", friendsList);
        data.put("staleTime", now);

        String transactions = EdoUtilities.objToJsonString(data);

        UserRewards.getInstance().updateRewards(transactions);
    }

    /**
     * After confirmation, asks EdoUtilities.forgeDeviceId to replace the device id used for
     * testing. Cancelling does nothing.
     */
    private ActionCallback changeDeviceId = new ActionCallback() {
        @Override
        public void itemCallback() {
            EdoDialogFragment fragment = EdoDialogFragment.confirm("Confirm?", "Are you sure to change device id for testing?", android.R.drawable.ic_dialog_info,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EdoUtilities.forgeDeviceId();
                        }
                    },null);
            fragment.show(getSupportFragmentManager(), "alert");
        }
    };


    /**
     * Builds the row titles and handlers with initItems before wiring the adapter, so itemActions
     * is filled before any click can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_tools);

        String[] dataItems = initItems();

        ListView lv = (ListView)findViewById(R.id.list_view);
        ArrayAdapter<String> la = new ArrayAdapter<String>(this,
                R.layout.item_simple_text_with_right_arrow,
                dataItems);

        lv.setAdapter(la);
        lv.setOnItemClickListener(this);

        // The loading fragment is created once here and reused by every action, each showing it
        // under a tag when needed.
        progressDialog=EdoDialogFragment.loading(null, null);
    }

    /**
     * Position indexes itemActions directly. For example, tapping row 0 runs debugInfo, because
     * "Debug Info" is the first item added in initItems.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "onItemClick position=" + position);

        // The null check skips a row whose handler slot holds null.
        ActionCallback cb = itemActions.get(position);
        if (cb != null)
            cb.itemCallback();
    }

    private interface ActionCallback {
        void itemCallback();
    }

    /**
     * The only place the two lists grow, which keeps each title at the same index as its handler.
     */
    private void addItems(String title, ActionCallback callback)
    {
        itemString.add(title);
        itemActions.add(callback);
    }

    /**
     * Recreates both lists, so calling it again starts from empty. The order of the addItems calls
     * is the order of the rows on screen and of the indexes onItemClick uses.
     */
    private String[] initItems() {
        itemString = new ArrayList<String>();
        itemActions = new ArrayList<ActionCallback>();

        addItems("Debug Info", debugInfo);
        addItems("Logout", logoutAction);
        addItems("Delete My Account", deleteAccount);
        addItems("In-app purchase", inappPurchase);
        addItems("Switch to Premium User", switchToPremium);
        addItems("Switch from Premium User", switchFromPremium);
        addItems("Upgrade User to Premium", upgradeUserToPremium);
        addItems("Upgrade User by Evernote", upgradeUserByEvernote);
        addItems("Upgrade User by directly(Free Trial)", upgradeUserFreeTrial);
        addItems("Query Purchase", queryPurchase);
        addItems("Debug UI", debugUI);
        addItems("Contact Test UI", contactTest);
        addItems("Simulated Location", simulateLocation);
        addItems("Switch Environment", switchEnvironment);
        addItems("Simulate Model", simulateModel);
        addItems("Rewards Program", rewardsProgram);
        addItems("Change Device Id", changeDeviceId);

        // Only the titles go to the adapter; the handlers stay in itemActions under the same
        // indexes.
        String[] str = itemString.toArray(new String[0]);
        return str;
    }

    /**
     * Sends a DELETE request for the account to the current server, with the device id and an
     * empty parameter map passed to buildUrl. The response is handled in deleteMyAccountCallback,
     * which dismisses the dialog shown here.
     */
    public void deleteMyAccount() {
        progressDialog.show(getSupportFragmentManager(), "loading");

        String url = EdoEnvironment.getServerUrl();
        String apiName = "/persistence/deletemydata/deleteMyAccount";
        HashMap<String, String> valueMap = new HashMap<String, String>();

        // The base URL comes from EdoEnvironment, so the request goes to whichever server that
        // currently returns.
        String dataUrl = EdoUtilities.buildUrl(url, apiName, EdoUtilities.getDeviceId(), valueMap);
        EdoLog.w(TAG, "deleteMyAccount: " + dataUrl);
        // method 2 is an HTTP DELETE request
        deleteMyAccountCallback.url(dataUrl).type(String.class).uiCallback(true).method(2);
        // The callback field is reconfigured with the new URL and request settings before each
        // async call. Because uiCallback(true) is set, the response is delivered so the handler
        // can update the dialog and screens.
        deleteMyAccountCallback.async(this);
    }

    /**
     * Shows the loading dialog and asks the data service to log out with false as its first
     * argument. Navigation happens later in logoutCallback, which also dismisses the dialog.
     */
    private void logoutUser() {
        progressDialog.show(getSupportFragmentManager(), "loading...");
        EdoLog.v(TAG, "logoutUser");
        IEdoDataService dataService = EdoApplication.getDataService();
        dataService.logoutUser(false, logoutCallback);
    }


    /**
     * Starts an address lookup with EdoGoogleApiHelper for the given type and text. The dialog
     * shown here is dismissed in AddressQueryCallback.
     */
    private void startAddrQuery(int addrType, String addrText) {
        EdoOpHelperCallback cb = new AddressQueryCallback();
        EdoGoogleApiHelper googleQuery = new EdoGoogleApiHelper(addrType, cb);
        progressDialog.show(getSupportFragmentManager(), "loading");

        googleQuery.execute(addrText);
    }

    /**
     * Address details from the latest lookup, stored by AddressQueryCallback and read by
     * AddressConfirmListener when the tester confirms. A new lookup replaces them.
     */
    private HashMap<String, Object> mAddressInfo;

    /**
     * Receives the geocoding result. Success asks the tester to confirm the formatted address; -4
     * and other codes end in different toasts.
     */
    class AddressQueryCallback implements EdoOpHelperCallback
    {
        @Override
        public void callback(int request, int result, String resultOjbject, HashMap<String, Object> extras) {
            // Dismisses only while the activity is not finishing, since the lookup can finish
            // after the screen is closed.
            if (!isFinishing()) progressDialog.dismiss();
            mAddressInfo = extras;
            if (result == 0) {
                String msg = "Confirm the address is " + resultOjbject + "?";
                EdoDialogFragment fragment = EdoDialogFragment.confirm(getString(R.string.confirm_address), msg, android.R.drawable.ic_dialog_info,
                        new AddressConfirmListener(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                fragment.show(getSupportFragmentManager(), "alert");
            } else if (result == -4)
            {   // network error
                // Result -4 gets the "unable to verify" message instead of the invalid-address
                // one.
                EdoDialogHelper.toast(R.string.unable_verify_address);
            } else {
                // Any other non-zero result reports an invalid address, with "home" filled into
                // the string's placeholder.
                String msg = String.format(getString(R.string.invalid_address), "home");
                EdoDialogHelper.toast(msg);
            }
        }
    }

    /**
     * Runs on the positive button of the confirm dialog, so mAddressInfo has already been set by
     * the lookup that opened it.
     */
    class AddressConfirmListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The static flag is set first and then passed along with the stored address details,
            // which turns location simulation on.
            TestToolsActivity.isSimulateLocation = true;

            EdoLocationManager.simulateLocation(TestToolsActivity.isSimulateLocation, mAddressInfo);
        }
    }


}
