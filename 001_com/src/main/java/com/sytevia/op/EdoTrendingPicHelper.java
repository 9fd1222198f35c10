/*
 * Fetches a trending-picture payload from the server and stores it in a single smart task of type
 * 5454, then reports a result code to the caller. execute or execute2 first tidy the stored tasks,
 * keeping the first one in mTask and discarding any others, then start an asynchronous request.
 * serverCallback parses the reply, and on success discoverTask updates or creates the task and
 * saves it. The static isDiscovering flag is shared by all instances and lets only one request run
 * at a time. Every outcome reaches the caller through checkCallback, including early refusals,
 * which use -2.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class EdoTrendingPicHelper
{
    public final String TAG = "EdoTrendingPicHelper";
    public final String API_DISCOVER = EdoEnvironment.getTrendingUrl();
    /**
     * Static, so it blocks concurrent requests across all helper instances. It is set just before
     * the async call and cleared only when serverCallback runs.
     */
    private static boolean isDiscovering = false;
    /**
     * Measured in seconds, matching the seconds-based timestamp stored under
     * lastTrendingPicRefresh.
     */
    public final int REFRESH_INTERVAL = 15 * 60;//refresh every 15 minutes
    private EdoOpHelperCallback mCallback;
    /**
     * Task being refreshed. execute and execute2 load it from the DAL, and discoverTask creates it
     * if no stored task was found.
     */
    private Task mTask;
    private int mReq;
    private int resultCode;
    /**
     * Handles the server reply. The three listed AjaxStatus error codes map to -4, and any other
     * unhandled status code is passed through unchanged. Parse failures map to -1, and success
     * gives 0.
     */
    EdoAjaxCallback serverCallback = new EdoAjaxCallback()
    {
        @Override
        public void callback(String url, String resultObject, AjaxStatus status)
        {
            resultCode = 0;

            status.getMessage();
            int statusCode = status.getCode();
            isDiscovering = false;
            switch (statusCode)
            {
                case AjaxStatus.NETWORK_ERROR:
                {
                    resultCode = -4;
                    break;
                }
                case AjaxStatus.AUTH_ERROR:
                {
                    resultCode = -4;
                    break;
                }
                case AjaxStatus.TRANSFORM_ERROR:
                {
                    resultCode = -4;
                    break;
                }
                case 200:
                {
                    try
                    {
                        JsonNode jsonObj = EdoUtilities.jsonMapper().readTree(resultObject);
                        // Both keys are required. A reply missing either one yields -1 and leaves
                        // the task and the refresh timestamp untouched.
                        if (jsonObj.has("taskIconURL") && jsonObj.has("photoIds"))
                        {
                            HashMap<String,Object> params = new HashMap<String,Object>();
                            String iconUrl = jsonObj.get("taskIconURL").asText();
                            params.put("taskIconURL", iconUrl);

                            ObjectMapper om = EdoUtilities.jsonMapper();
                            JsonNode photos = jsonObj.get("photoIds");
                            Iterator<JsonNode> it = photos.iterator();
                            List<HashMap<String, Object>> listValues = new ArrayList<HashMap<String, Object>>();
                            while(it.hasNext())
                            {
                                // Entries that cannot be converted to a map are skipped without
                                // error, so photoIds may hold fewer items than the reply did.
                                try
                                {
                                    HashMap<String, Object> smap = om.convertValue(it.next(), new TypeReference<HashMap<String, Object>>()
                                    {
                                    });
                                    listValues.add(smap);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            params.put("photoIds",listValues);
                            discoverTask(params);

                            // The timestamp is written only after discoverTask succeeds. If
                            // storing throws, the catch below returns -1, and needUpdate still
                            // sees the old time.
                            EdoUtilities.setPref("lastTrendingPicRefresh", String.valueOf(System.currentTimeMillis() / 1000));
                            resultCode = 0;
                        }
                        else
                        {
                            resultCode = -1;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        resultCode = -1;
                    }
                    break;
                }
                default:
                {
                    resultCode = statusCode;
                    break;
                }
            }
            // Runs for every status code, so the caller always gets exactly one callback per
            // request.
            checkCallback(mReq, resultCode, null, null);
        }
    };


    public EdoTrendingPicHelper(int req, EdoOpHelperCallback callBack)
    {
        mReq = req;
        mCallback = callBack;
    }

    /**
     * Compares seconds since the last successful refresh with REFRESH_INTERVAL. A missing or
     * unparseable preference leaves lastGet at 0, which forces a refresh. For example, a stored
     * 1000 with a current time of 1901 gives 901 > 900, which is true.
     */
    private boolean needUpdate()
    {
        String lastGetStr = EdoUtilities.getPref("lastTrendingPicRefresh");
        long lastGet = 0;
        if (lastGetStr != null)
        {
            try
            {
                lastGet = Long.parseLong(lastGetStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        long currTime = System.currentTimeMillis() / 1000;

        boolean needRef = (currTime - lastGet > REFRESH_INTERVAL);
        return needRef;
    }
    /**
     * Gated refresh. It needs a new generated user or active recipe 5454, plus an expired interval
     * and a task that isRejected does not block. Any refusal calls back -2 without setting
     * isDiscovering.
     */
    public void execute()
    {
        if (!isDiscovering)
        {
            // The && stops evaluation early, so needUpdate is read only when one of the first two
            // conditions holds.
            boolean needRef = (UserManager.getInstance().newGeneratedUser || RecipeManager.getInstance().isActive(5454)) && needUpdate();
            if(!needRef)
            {
                checkCallback(mReq, -2, null, null);
                return;
            }
            //if there is no trending pictures task
            //discover one task for today;
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            List<Task> tasks = dal.getTasksByType(5454);
            if (tasks != null && tasks.size() > 0)
            {
                // The first stored task is kept. Every later duplicate is discarded and its state
                // persisted, so at most one remains active.
                mTask = tasks.get(0);
                // if there are more than one such tasks, remove extras
                int size = tasks.size();
                if(size > 1)
                {
                    for(int i = 1; i < size; i++)
                    {
                        Task t = tasks.get(i);
                        t.discard();
                        dal.updateTaskState(t);
                    }
                }
            }

            if(mTask != null)
            {
                boolean rejected = isRejected(mTask);
                if(rejected)
                {
                    checkCallback(mReq, -2, null, null);
                    return;
                }
            }

            // Set before async starts, so a second execute arriving before the reply takes the -2
            // branch.
            isDiscovering = true;
            serverCallback.url(API_DISCOVER).type(String.class).uiCallback(false);
            serverCallback.async(AQUtility.getContext());
        }
        else
        {
            checkCallback(mReq, -2, null, null);
        }
    }
    /**
     * Same request path as execute, but it skips the user/recipe check, the refresh interval and
     * the rejection check.
     */
    public void execute2()
    {
        if (!isDiscovering)
        {

            //if there is no trending pictures task
            //discover one task for today;
            EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
            List<Task> tasks = dal.getTasksByType(5454);
            if (tasks != null && tasks.size() > 0)
            {
                mTask = tasks.get(0);
                // if there are more than one such tasks, remove extras
                int size = tasks.size();
                if(size > 1)
                {
                    for(int i = 1; i < size; i++)
                    {
                        Task t = tasks.get(i);
                        t.discard();
                        dal.updateTaskState(t);
                    }
                }
            }


            isDiscovering = true;
            serverCallback.url(API_DISCOVER).type(String.class).uiCallback(false);
            serverCallback.async(AQUtility.getContext());
        }
        else
        {
            checkCallback(mReq, -2, null, null);
        }
    }


    /**
     * Merges the parsed params into the task. An existing task gets its two payload keys replaced
     * and its state set to 1. Otherwise a new device-bound task is built with the fixed expiry
     * value, and both paths save through storeSmartTask.
     */
    private Task discoverTask(HashMap<String,Object> params)
    {
        if(mTask != null)
        {
            mTask.payload.put("taskIconURL",params.get("taskIconURL"));
            mTask.payload.put("photoIds",params.get("photoIds"));
            // Seconds, not milliseconds. isRejected multiplies lastUpdateTime by 1000 before
            // comparing it.
            long currMillis = System.currentTimeMillis() / 1000;
            mTask.lastUpdateDate = currMillis;
            mTask.lastUpdateTime = (currMillis );
            mTask.state = 1;
        }
        else
        {
            mTask = new Task(UUID.randomUUID().toString());
            mTask.discover(5454);
            mTask.group = 5;
            mTask.recurringCompletionCounter = 0;
            mTask.payload.putAll(params);
            // The format calls come after putAll, so the title and subtitle are built with the
            // payload already present.
            mTask.formatTitle();
            mTask.formatSubtitle();
            long currMillis = System.currentTimeMillis() / 1000;
            mTask.lastUpdateDate = currMillis;
            mTask.lastUpdateTime = (currMillis );

            mTask.expiryDate = 7676526817l;
            mTask.deviceSensitive = true;
            mTask.deviceId = EdoUtilities.getDeviceId();
        }

        EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
        dal.storeSmartTask(mTask);
        return mTask;
    }

    /**
     * Only a task in state 2 can block. It blocks when it was last updated after 3am today, or
     * when the current time is still before 3am, so in that early window any state-2 task stays
     * blocked. For example, at 2am today3am is later than now, so isCanceled becomes true.
     */
    private boolean isRejected(Task task)
    {
        boolean isCanceled = false;

        if (task.state == 2)
        {
            // GregorianCalendar starts at the current instant in the default time zone. Only hour,
            // minute and second are reset, so milliseconds carry over from now.
            Calendar c = new GregorianCalendar();
            c.set(Calendar.HOUR_OF_DAY, 3);//3am
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            long today3am = c.getTime().getTime();

            long now = System.currentTimeMillis();
            if(task.lastUpdateTime  * 1000 > today3am || now < today3am)
                isCanceled = true;
        }

        return isCanceled;
    }
    /**
     * Wraps the callback in a Runnable handed to AQUtility.post rather than calling it inline. A
     * null mCallback drops the result silently.
     */
    private void checkCallback(final int req, final int result, final String resultString, final HashMap<String, Object> extras)
    {
        AQUtility.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mCallback != null) mCallback.callback(req,result,resultString,extras);
            }
        });
    }
    public static interface EdoGetServerDataCallback
    {
        public void callback(int result);
    }
}
