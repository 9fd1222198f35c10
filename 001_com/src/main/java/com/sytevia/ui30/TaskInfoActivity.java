/*
 * Shows a task's info page in a WebView and lets the page's JavaScript call back into the
 * activity. onCreate reads the task id and type from the intent and asks for the data service.
 * callback then receives that service, looks up the task and its recipe, fills an HTML template
 * and loads it. Page scripts reach Java through the performSelector overloads, which all pass into
 * invokeJavaMethod and from there into the public JS-prefixed methods such as JSToggleDoit.
 */
package com.sytevia.ui30;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine.EdoWebChromeClient;
import com.sytevia.webengine.EdoWebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class TaskInfoActivity extends BaseActivity implements IEdoDataCallback, View.OnClickListener{

    WebView webView;
    IEdoDataService dataService;
    String taskId, url;
    Task task;
    int taskType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdoReporting.logEvent("S_Task_Info");
        setContentView(R.layout.activity_task_info);

        Intent intent = getIntent();
        taskId = intent.getStringExtra("TASK_ID");
        // A missing TASK_TYPE extra leaves taskType at 0, and JSToggleDoit then saves settings
        // under 0.
        taskType = intent.getIntExtra("TASK_TYPE", 0);
        EdoApplication.getDataService(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void callback(int errCode, Object obj) {
        // obj is taken to be the data service. Setup waits until here because the task and the
        // recipe both come from it.
        dataService = (IEdoDataService) obj;
        task = dataService.getTaskById(taskId);

        webView = (WebView) findViewById(R.id.activity_task_info_webview);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new EdoWebChromeClient());
        webView.setWebViewClient(new EdoWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        // Exposes this activity to page scripts under the name GAJavaScript. Only methods
        // annotated with JavascriptInterface are callable that way, which here means the
        // performSelector overloads.
        webView.addJavascriptInterface(this, "GAJavaScript");

        String  html = null;

        File htmlFolder = EdoUtilities.getHTMLFolder();
        File file = new File(htmlFolder, "/doit-info.html");
        // A copy of doit-info.html in the HTML folder is used first; otherwise the copy bundled in
        // the app assets is read.
        if (htmlFolder != null && file.exists()){
            html = EdoIOUtilities.readTextFile(file.getAbsolutePath());
        }
        else {
            String fileUrl = "htmls/doit-info.html";
            html = EdoIOUtilities.readAssetsFile(fileUrl);
        }

        url =  EdoUtilities.getCardsBasePath()+ "taskinfo";
        // If neither read returns text, nothing is loaded and the activity stays open with an
        // empty WebView.
        if (html != null) {
            // The recipe is looked up by the task's own taskType, not by the intent's TASK_TYPE
            // value.
            Recipe recipe = dataService.getRecipeById(task.taskType);
            if (recipe.doId > 0) {
                String dodef = recipe.getSimplifyMarkup();
                // Puts the recipe's simplified markup into ${dodef} and the fixed string android
                // into ${osType}. The base URL lets relative links in the page resolve under the
                // cards base path.
                html = html.replace("${dodef}", dodef).replace("${osType}", "android");
                webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
            }
            else {
                // A recipe without a positive doId has nothing to show, so the screen closes.
                finish();
            }
        }
    }

    @JavascriptInterface
    public void performSelector(String methodName) {
        invokeJavaMethod(methodName);
    }

    @JavascriptInterface
    public void performSelector(String methodName, String param) {
        invokeJavaMethod(methodName, param);
    }

    @JavascriptInterface
    public void performSelector(String methodName, String param, String param2) {
        invokeJavaMethod(methodName, param, param2);
    }

    /**
     * params[0] is the method name and any further entries become String arguments. A name plus
     * one param looks up JSToggleDoit(String). A name alone looks up a no-argument method, because
     * paramsClass stays null. Every failure, such as no matching method, is caught and only
     * printed.
     */
    private void invokeJavaMethod(String ... params) {
        try {
            int paramsCount = params.length;
            Class[] paramsClass  = null;
            if (paramsCount < 1) {
                EdoLog.e(TAG, "Javascript called performSelector with no arguments");
            }
            else {
                if (paramsCount > 1) {
                    int valueParamsCount = paramsCount - 1;
                    paramsClass = new Class[valueParamsCount];
                    for (int i = 0; i < valueParamsCount; ++i) {
                        paramsClass[i] = String.class;
                    }
                }

                // Colons are stripped, so a selector written as JSToggleDoit: resolves to
                // JSToggleDoit.
                String methodName = params[0].replaceAll(":", "");
                if (!methodName.startsWith("JS")) {
                    EdoLog.e(TAG, "Javascript called performSelector with unsupported method " + methodName);
                    return;
                }
                Method method = getClass().getDeclaredMethod(methodName, paramsClass);
                // Only public instance methods declared on this class with a JS prefix get
                // invoked.
                if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
                    EdoLog.e(TAG, "Javascript called performSelector with unsupported method " + methodName);
                    return;
                }
                method.invoke(this, Arrays.copyOfRange(params, 1, paramsCount));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void JSToggleDoit(String param) {
        EdoLog.d(TAG, "JSToggleDoit=" + param);
        IEdoDataService dataService = EdoApplication.getDataService();
        if (dataService != null) {
            // Only the exact strings true and false change the setting; any other value is
            // ignored. This uses the application-wide data service, not the field set in callback.
            if ("true".equals(param)) {
                dataService.saveUserSettings(taskType, true, null);
            }
            else if ("false".equals(param)) {
                dataService.saveUserSettings(taskType, false , null);
            }
        }
    }

    public void JSShowPreference() {
        EdoLog.d(TAG, "JSShowPreference");
    }

    @Override
    public void onClick(View v) {

    }
}
