/*
 * Hosts a web view that renders a recipe's preference form, and saves the settings it sends back.
 * init attaches the shared web engine's view with a handler and requests the data service. When
 * the service arrives, callback looks up the recipe by task type, and bindRecipe picks either the
 * general settings or one entry of "_multipleSettings" keyed by prefId. It adds device fields and
 * passes everything, escaped, into a JavaScript render call. Leaving asks the page to save, and
 * messages the page posts to RecipeSettingHandler persist settings and close the activity.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.common.EdoAQuery;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoDoHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebdoEngine;

import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class RecipeSettingsActivity extends
        BaseActivity implements IEdoDataCallback, View.OnClickListener {
    
    /**
     * Request code matched in onActivityResult.
     */
    static final int ACTIVITY_ID_PREMIUM = 100;
    
    EdoAQuery               aquery;
    IEdoDataService         dataService;
    Recipe                  recipe;
    int                     taskType;
    /**
     * Value returned by attachWebview; onDestroy clears the engine only while this still equals
     * the engine's current version code.
     */
    int                     webviewVersionCode;
    ViewGroup               webviewContainer = null;
    UserPreference          preference;
    String                  elementId;
    String                  prefId;
    RecipeSettingHandler    handler;
    EdoDoHelper             doHelper;
    CommonTitle             commonTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    void init() {
        aquery = new EdoAQuery(this);
        Bundle bundle = getIntent().getExtras();
        // Extras must be present here; an absent key yields task type 0.
        taskType = bundle.getInt("TASK_TYPE");
        prefId = bundle.getString("prefId");
        
        EdoReporting.logEventForTaskType("Pref", taskType);
        
        setContentView(R.layout.activity_recipe_setting);
        // Created after taskType is read, because the handler copies taskType in its constructor.
        handler = new RecipeSettingHandler(this);
        webviewContainer = (ViewGroup) findViewById(R.id.activity_recipe_setting_webview_container);
        webviewVersionCode = EdoWebdoEngine.getInstance().attachWebview(this, webviewContainer, handler);
        
        commonTitle = (CommonTitle) findViewById(R.id.activity_recipe_setting_title);
        commonTitle.setLeftImgCallback(this);
        
        EdoApplication.getDataService(this);
    }
    
    @Override
    public void callback(int result, Object data) {
        dataService = (IEdoDataService) data;
        recipe = dataService.getRecipeById(taskType);
        // Without markup nothing is rendered and no preference is loaded, so later delete or save
        // paths have no preference to work with.
        if (recipe == null || recipe.preferenceMarkup() == null || recipe.preferenceMarkup().length() == 0) {
            EdoLog.w(TAG, "Empty preference markup");
            return;
        }
        bindRecipe();
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.common_title_left_img) {
            // Does not finish here; the activity closes when the handler receives message 9 or 14.
            EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.savePref();");
        } else if (viewId == R.id.common_title_right_img) {
            EdoDialogFragment fragment = EdoDialogFragment.confirm(
                    "Are you sure you want to delete this preference?",
                    "The tasks related to this preference will be removed from the feed.",
                    android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete image is only wired in bindRecipe when this map held a
                            // map entry for prefId. The second argument is true only while other
                            // entries remain.
                            HashMap<String, Object> m = (HashMap<String, Object>) preference.doSettings.get("_multipleSettings");
                            m.remove(prefId);
                            dataService.saveUserSettings(taskType, m.size() > 0, preference.doSettings);
                            finish();
                        }
                    }, null);
            fragment.show(getSupportFragmentManager(), "alert");
        }
    }
    
    @Override
    public void onBackPressed() {
        EdoWebdoEngine.getInstance().sendJavascript("EDO.webdo.data.savePref();");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_ID_PREMIUM && resultCode == RESULT_OK) {
            // elementId is placed inside a single-quoted JavaScript string.
            String js = String.format("EDO.webdo.data.premiumAccountCallback('%s', true);", elementId);
            EdoWebdoEngine.getInstance().sendJavascript(js);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Detached before the version check so the container no longer holds the view.
        EdoWebdoEngine.getInstance().detachWebview(webviewContainer);
        if (webviewVersionCode == EdoWebdoEngine.getVersionCode()) {
            EdoWebdoEngine.getInstance().clear();
        } else {
            EdoLog.w(TAG, "did not call clear webview");
        }
        super.onDestroy();
    }
    
    public void bindRecipe() {
        // Escaped so the markup can sit inside a single-quoted JavaScript string literal.
        String markupStr = StringEscapeUtils.escapeEcmaScript(recipe.preferenceMarkup());
        
        HashMap<String, Object> doSettings = null;
        // Preferences are keyed by the task type as a string.
        preference = UserManager.getInstance().getPreference(""+taskType);
        
        if(preference == null) {
            EdoLog.w(TAG, "Empty preference, create one with default value");
            preference = new UserPreference(recipe.doId, true);
        }
        
        if(TextUtils.isEmpty(prefId)) {
            // This is the preference's own map, so the device fields put below are written into it
            // too.
            doSettings = preference.doSettings;
        } else {
            if(preference.doSettings != null) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> m = (HashMap<String, Object>) preference.doSettings.get("_multipleSettings");
                // Entries that are not maps are ignored, leaving doSettings null and the delete
                // button hidden.
                if(m != null && m.get(prefId) instanceof HashMap<?, ?>) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> tmp = (HashMap<String, Object>) m.get(prefId);
                    doSettings = tmp;
                    
                    commonTitle.setRightImgCallback(this);
                    commonTitle.setRightImg(R.drawable.trash, R.string.delete);
                }
            }
        }
        
        if(doSettings == null) {
            doSettings = new HashMap<String, Object>();
        }
        
        doSettings.put("appVersion", EdoUtilities.getAppVersion());
        doSettings.put("iosVersion", EdoUtilities.getOSVersion());
        doSettings.put("osType", EdoUtilities.getOSType());
        // Width in density-independent units, e.g. 1080 px over a density of 3 gives 360.
        doSettings.put("screenWidth", EdoUtilities.getScreenWidth(this) / EdoUtilities.getScreenDip(this));
        String prefStr = StringEscapeUtils.escapeEcmaScript(
                EdoUtilities.objToJsonString(doSettings));
        String userStr = StringEscapeUtils.escapeEcmaScript(UserManager.getInstance().getUserAsString());
        
        EdoWebdoEngine.getInstance().setPrefMode();
        
        // The last argument is an unquoted true or false, telling the page whether one entry of
        // multiple settings is being edited.
        String js = String.format("EDO.webdo.data.loadAndRenderPreference('%s', '%s', '%s',%s);", prefStr, markupStr, userStr, TextUtils.isEmpty(prefId) ? false : true);
        EdoWebdoEngine.getInstance().sendJavascript(js);
        
        // Its callback ignores results; the helper is used only for message 10.
        doHelper = new EdoDoHelper(this, null, new EdoOpHelperCallback() {
            @Override
            public void callback(int req, int result, String resultObject,
                    HashMap<String, Object> extras) {
            }
        });
    }
    
    /**
     * Static, holding the activity through an explicit field.
     */
    static class RecipeSettingHandler extends Handler {
        int taskType;
        RecipeSettingsActivity activity;
        
        public RecipeSettingHandler(RecipeSettingsActivity activity) {
        	taskType = activity.taskType;
            this.activity=activity;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 0 shows success and -1 failure; other values show nothing.
                case 2:
                    if (msg.arg1 == 0) {
                        EdoDialogHelper.toast(R.string.success);
                    } 
                    else if (msg.arg1 == -1) {
                        EdoDialogHelper.toast(R.string.fail);
                    }
                    break;
                case 9:
                    // The settings object the page posted; its use depends on whether a prefId is
                    // being edited.
                    final Object settingsObj = msg.obj;
                    if ( TextUtils.isEmpty(activity.prefId) ) {
                        // update the general preferences
                        EdoApplication.getDataService(new IEdoDataCallback() {
                            @Override
                            public void callback(int result, Object data) {
                                IEdoDataService s = (IEdoDataService) data;
                                s.saveUserSettings(taskType, true, settingsObj);
                            }
                        });
                    } else {
                        EdoApplication.getDataService(new IEdoDataCallback() {
                            @Override
                            public void callback(int result, Object data) {
                                IEdoDataService s = (IEdoDataService) data;
                                // Stores the entry under prefId, then reads back the whole
                                // settings map (null prefId) and saves that.
                                s.setDoSettings(taskType, 
                                        (HashMap<String, Object>) settingsObj,
                                        activity.prefId);
                                HashMap<String, Object> newObj = s.getDoSettings(taskType, null);
                                s.saveUserSettings(taskType, true, newObj);
                            }
                        });
                    }
                    
                    // Called right after the service requests, not from inside the save callbacks.
                    activity.finish();
                    break;
                case 10:
                    // doHelper exists only after bindRecipe has run.
                    activity.doHelper.handlerMessage(msg);
                    break;
                case 14:
                    // Closes without saving anything.
                    activity.finish();
                    break;

                default:
                    break;
            }
        }
    }
    
}
