/*
 * Shows the permission names passed in the launching intent as a dialog list, and connects
 * whichever one the user taps through PermissionManager. onCreate reads the "permissions" and
 * "TASK_TYPE" extras, and onResume shows the dialog fragment whenever showDialog is set. The
 * fragment and its adapter both read the activity's mPermissions live, so the list they show and
 * the index a tap resolves to stay in step. A successful connect drops that entry and sets
 * showDialog again, so the next onResume shows the shorter list. A failed connect, a cancel or the
 * negative button finishes the activity.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.List;

public class RequestPermissionsActivity2 extends BaseActivity {
    public final static String TAG = RequestPermissionsActivity2.class.getSimpleName();
    /**
     * Shared with MyDialogFragment and MyAdapter; entries are removed by value as each permission
     * connects, so the adapter's count shrinks with it.
     */
    public List<String> mPermissions;
    private int taskType;
    /**
     * Starts true so the first onResume shows the dialog, and is cleared before showing so later
     * resumes don't stack dialogs; only the success callback sets it again.
     */
    boolean showDialog = true;
    DialogFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the launching intent's extras; getInt gives 0 when TASK_TYPE is
        // absent, which skips the recipe check after a connect.
        mPermissions = getIntent().getExtras().getStringArrayList("permissions");
        taskType = getIntent().getExtras().getInt("TASK_TYPE");

    }

    @Override
    public void onResume() {
        super.onResume();

        if (showDialog) {
            showDialog = false;
            try {
                FragmentManager fm = getSupportFragmentManager();
                // A fragment already registered under "permissions" is removed in a transaction
                // and then shown again under the same tag; otherwise a new one is built.
                DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("permissions");
                if (fragment != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(fragment);
                    // Commit the transaction
                    transaction.commit();
                } else {
                    fragment = new MyDialogFragment();
                }
                fragment.show(fm, "permissions");

            } catch (Exception ex) {
                // If showing the dialog fails, the activity ends rather than staying up with
                // nothing on screen.
                ex.printStackTrace();
                finish();
            }
        }
    }

    public static class MyDialogFragment extends DialogFragment {

        RequestPermissionsActivity2 activity;
        MyAdapter adapter;

        public MyDialogFragment() {
            // Style 0 is the normal dialog style, drawn with the platform light theme.
            this.setStyle(0, android.R.style.Theme_Light);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast means only RequestPermissionsActivity2 can host this fragment; the adapter
            // is built here so it already exists when onCreateDialog runs.
            this.activity = (RequestPermissionsActivity2) activity;
            adapter = new MyAdapter(this.activity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling the dialog closes the whole activity, not just the list.
            activity.finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.request_permission);
            builder.setIcon(android.R.drawable.ic_dialog_info);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request the selected permission
                    final String permission = activity.mPermissions.get(which);

                    // which is the tapped row's position, which indexes mPermissions directly
                    // because MyAdapter renders that same list in order.
                    EdoLog.v(TAG, "request permission for " + permission);

                    PermissionManager.getInstance().connect(permission, activity, new EdoPermissionCallback() {
                        @Override
                        public void callback(int result, HashMap<String, Object> extras) {
                            // Only result 0 counts as connected; every other result ends the
                            // activity.
                            if (result == 0) {
                                //drop the connected permission and show the list again on resume
                                if (activity.mPermissions.size() > 0) {
                                    // A tapped list item closes the dialog, so setting showDialog
                                    // here makes onResume show the remaining entries when control
                                    // returns to this activity.
                                    activity.mPermissions.remove(permission);
                                    activity.showDialog = true;
                                }


                                // A positive taskType is looked up as a recipe id through the data
                                // service; once that recipe reports its discovery permissions
                                // connected, the multi-permission flow is closed and the activity
                                // finishes even if list entries remain.
                                if (activity.taskType > 0) {
                                    EdoApplication.getDataService(new IEdoDataCallback() {
                                        @Override
                                        public void callback(int result, Object obj) {
                                            IEdoDataService dataService = (IEdoDataService) obj;
                                            final Recipe task = dataService.getRecipeById(activity.taskType);
                                            if (task != null && task.arePermissionsConnectedForDiscovery()) {
                                                PermissionManager.getInstance().onMultiPermissionDestroyed();
                                                activity.finish();
                                            }
                                        }
                                    });
                                }

                            } else {
                                //not connected, just finish current activity
                                activity.finish();
                            }
                        }
                    });
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // just finish the activity
                    activity.finish();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // User cancelled the dialog
                    activity.finish();
                }
            });

            // Create the AlertDialog object and return it
            AlertDialog dialog = builder.create();
            return dialog;
        }

    }

    /**
     * Left empty without calling super, so nothing is written to the saved-state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Reads the activity's mPermissions on every call instead of copying it, so removals show up
     * the next time the dialog is built.
     */
    static class MyAdapter extends BaseAdapter {

        RequestPermissionsActivity2 activity;

        public MyAdapter(RequestPermissionsActivity2 activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.mPermissions.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by position only; getItem returns null and getItemId returns 0
            // for every row.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Only inflates when there is no recycled view; a reused row just has its text
                // replaced below.
                convertView = activity.getLayoutInflater().inflate(R.layout.item_simple_text1, null);
            }

            TextView txtView = (TextView) convertView.findViewById(R.id.item_simple_text_txt);
            txtView.setText(activity.mPermissions.get(position));

            return convertView;
        }
    }
}
