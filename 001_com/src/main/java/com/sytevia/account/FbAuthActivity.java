/*
 * Runs a Facebook sign-in for the app and reports the outcome to SocialAuthFacebook before
 * finishing. onCreate gets or builds the active Session and passes its state to
 * SessionStatusCallback. That callback opens the session for reading with the default permissions,
 * asks for any publish permissions given in the "permissions" extra, and then fetches the user's
 * profile on a background task. mState tells the callback which step a session change belongs to,
 * and it is kept across recreation. The result code given to checkCallback is 0 on success, -1 on
 * failure, and -2 when the user cancels or a publish permission is not granted; accountInfo
 * carries the profile.
 */
package com.sytevia.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.sytevia.EdoApplication;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoLog;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FbAuthActivity extends FragmentActivity {
	public static final String TAG = "FbAuthActivity";

	/**
	 * Read once when the activity is constructed; createSession uses it only when it has to build
	 * a new Session.
	 */
	private final String applicationId = EdoEnvironment.getFBAppId();
    
	/**
	 * Filled by the profile fetch and passed on with code 0; the publish-permission paths also
	 * pass it with -2, when it may be empty or partly filled.
	 */
	private HashMap<String, Object> accountInfo = new HashMap<String, Object>();
	
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Null means no publish step. Otherwise it holds the comma-separated extra split as is:
	 * "publish_actions,publish_stream" gives two entries, and spaces are not trimmed.
	 * Arrays.asList makes the list fixed-size.
	 */
	List<String> publishPermissions = null;

	SocialAuthFacebook authFacebook;
	EdoDialogFragment progressDialog;
	private ProgressCancelListener cancelListener = new ProgressCancelListener();
	/**
	 * Set only by ProgressCancelListener and never reset; it is read once the profile result
	 * arrives.
	 */
	private boolean mCalcelled = false;

	// State Machine related
	private int mState =0;
	/**
	 * READY is the start state and the state after a token update; OPENING covers openForRead;
	 * REQ_PROFILE covers the profile fetch; REQ_PUBLISH covers the wait for a publish grant.
	 */
	private final int STATE_READY = 0;
	private final int STATE_OPENING = 1;
	private final int STATE_REQ_PROFILE = 2;
	private final int STATE_REQ_PUBLISH = 3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is attached, so it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        EdoLog.d(TAG, "onCreate");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// The extra is optional, and without it the flow skips ReqPublishPermissions.
        	String pers = extras.getString("permissions");
        	if (pers != null) {
        		publishPermissions = Arrays.asList(pers.split(","));
        	}
        }
        
        if (savedInstanceState != null) {
        	mState = savedInstanceState.getInt("state", 0);
        }
        
        // Sets the active Session, which onStart, onStop, onDestroy and every step below read
        // through Session.getActiveSession().
        Session session = createSession(savedInstanceState);

    EdoLog.d(TAG, getSessionStateString(session));
    
        //If this has been re-created from a saved state, the auth flow is abandoned
        if (savedInstanceState !=null && savedInstanceState.containsKey("restart")) {
        	// authFacebook stays null on this path, so later status callbacks that find the
        	// activity finishing report nothing.
        	finish();
        	EdoDialogHelper.toastForAuth(0);
        } else {
        	// Singleton that receives the final result through checkCallback.
        	authFacebook = SocialAuthFacebook.getInstance();
        	// the statusCallback decides the next step from the session state
            statusCallback.call(session, session.getState(), null);
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	EdoApplication.foreground(this, TAG);
    	
    	// Registered here and removed in onStop, so session changes are delivered only while the
    	// activity is started; open requests also carry the callback directly.
    	Session.getActiveSession().addCallback(statusCallback);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	EdoApplication.background(this, TAG);
    	
    	Session.getActiveSession().removeCallback(statusCallback);
    }
    
    @Override
    public void onDestroy() {
      super.onDestroy();
      
      // Closing and clearing the token here leaves a closed active session, so the next
      // createSession builds a fresh one.
      Session s = Session.getActiveSession();
      if (!s.isClosed()) {
    	  s.closeAndClearTokenInformation();
      }
      EdoLog.d(TAG, "onDestroy");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login dialog's result to the Session, which then changes state and fires
        // statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On recreation onCreate sees this marker and abandons the flow; mState is saved alongside
        // it.
        outState.putBoolean("restart", true);
        outState.putInt("state", mState);
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the session in the bundle so Session.restoreSession in createSession can bring it
        // back.
        Session.saveSession(session, outState);
    }
    
    private void loginFacebook() {
        Session session = Session.getActiveSession();
        EdoLog.d(TAG, "loginFacebook : " + getSessionStateString(session));
        // A session that is neither opened nor closed is opened for reading with the default
        // permissions; any other session goes through Session.openActiveSession.
        if (!session.isOpened() && !session.isClosed()) {
        	EdoLog.d(TAG, "session.openForRead");
        	mState = STATE_OPENING;
            Session.OpenRequest req = new Session.OpenRequest(this).setCallback(statusCallback);
            List<String> perms = getDefaultReadPerms();
            req.setPermissions(perms); 
            session.openForRead(req);
        } else {
        	EdoLog.d(TAG, "Session.openActiveSession");
    		Session.openActiveSession(this, true, statusCallback);
        }		
    }

    private void closeSession() {
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
        	session.closeAndClearTokenInformation();
        }
    }
    
    // This method retrieves a session from a Bundle saved from a previous instance of the application, or 
    // tries to create a new one instead.
    private Session createSession(Bundle sessionBundle) {
        // An active session that is not closed is reused as it is. Otherwise it is restored from
        // the bundle, or built new when there is no bundle or the restored session is closed.
        // Example: after onDestroy closed the session and with no bundle, a new session in CREATED
        // state is made active, and the callback then opens it.
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            if (sessionBundle != null) {
                session = Session.restoreSession(this, null, statusCallback, sessionBundle);
            } 
            if (session == null || session.getState().isClosed()) {
                session = new Session.Builder(this).setApplicationId(applicationId).build();
            }            
            Session.setActiveSession(session);
        }
        
        return session;
    }

	/**
	 * Check whether all permissions in the requested list are contained in the current list.
	 * A null requested list counts as authorized; a null current list as not authorized.
	 */
	private boolean isAuthorized(List<String> curr, List<String> list) {
		if (list == null) {
			return true;
		}
		if (curr == null) {
			return false;
		}
		boolean authorized = true;
		// Example: curr [email, publish_actions, publish_stream] with list [publish_stream] gives
		// true; with list [publish_actions, manage_pages] the loop stops at manage_pages and gives
		// false.
		for (String permission : list) {
			if (!curr.contains(permission)) {
				authorized = false;
				break;
			}
		}
		return authorized;
	}

	/**
	 * Call the callback with the status code and account info, then finish the activity.
	 */
	private void checkCallback(int result, HashMap<String, Object> profile) {
		if (authFacebook != null) {
			authFacebook.checkCallback(result, profile);
		}
		// The activity finishes even when authFacebook is null.
		finish();
	}

	
	/**
	 * Open progress dialog and send a request to FB to get the profile of the current user.
	 */
	private void RequestUserProfile2() {
		// Shows a cancellable loading dialog and asks for /me asynchronously; UserProfileCallback
		// handles the result, or -1 is reported at once if the session is not open.
		mState = STATE_REQ_PROFILE;
		progressDialog = EdoDialogFragment.loading(null, null);
		progressDialog.setCancelCallback(cancelListener);
		progressDialog.show(getSupportFragmentManager(), "fbauth");

		EdoLog.d(TAG, "RequestUserProfile");
		
		Session s = Session.getActiveSession();
		if (s != null && s.isOpened()) {
			Request.GraphUserCallback cb = new UserProfileCallback();
			Request.executeMeRequestAsync(s, cb);
		} else {
			checkCallback(-1, null);
		}
	}
	

	//Implement a Cancel listener for Facebook login progress dialog, just set a fb login abort
	//flag, the dialog will be dismissed at onCompleted() callback to avoid view leak.
	class ProgressCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Read by UserProfileCallback and GetUserProfileAsyncTask.onPostExecute, and a set
			// flag turns their result into -2.
			mCalcelled = true;
		}
		
	}

	//Callback called after Request.executeMeRequestAsync() in RequestUserProfile2()
	class UserProfileCallback implements Request.GraphUserCallback {

		@Override
		public void onCompleted(GraphUser user, Response response) {
			// If the activity is already finishing, -1 goes straight to authFacebook without
			// another finish.
			if (FbAuthActivity.this.isFinishing()) {
				authFacebook.checkCallback(-1, null);
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Check if we've been cancelled while getting user profile.
				// Assume GraphUserCallback is delivered only once; otherwise the mCalcelled may be reused.
				if (mCalcelled) {
					EdoLog.e(TAG, "User cancelled while getting profile.");
					checkCallback(-2, null);
				} else {
					FacebookRequestError err = response.getError();
					if (err != null) {
						EdoLog.e(TAG, "Error: " + err.getErrorMessage());
						checkCallback(-1, null);
					} else {
						//successfully get user profile result
						EdoLog.d(TAG, "user: " + user.asMap().toString());
						//Get current session info
						Session s = Session.getActiveSession();
						String token = s.getAccessToken();
						accountInfo.put("tokenKey", token);  						 
						Date date = s.getExpirationDate();
						if (date != null) {
							// Milliseconds become whole seconds as a string, so 5,250 ms is stored
							// as "5".
							long seconds = date.getTime() / 1000;
							accountInfo.put("expires", String.valueOf(seconds));
						}
						accountInfo.put("validatedId", user.getId());
						accountInfo.put("firstName", user.getFirstName());
						accountInfo.put("lastName", user.getLastName());
						if (user.getBirthday() != null) {
							accountInfo.put("birthday", user.getBirthday());
						}
						if (user.getProperty("gender") != null) {
							accountInfo.put("gender", user.getProperty("gender"));
						}
						if (user.getProperty("email") != null) {
							accountInfo.put("email", user.getProperty("email"));
						}
						if (user.getProperty("timezone") != null) {
							accountInfo.put("timezone", user.getProperty("timezone"));
						}
						
						accountInfo.put("provider", "Facebook");
				
						EdoLog.d(TAG, "accountInfo keys: " + accountInfo.keySet().toString());
						
						//store the granted permissions
						List<String> ps = Session.getActiveSession().getPermissions();
						if (ps != null) {
							EdoLog.d(TAG, "storePermissions: " + ps.toString());
						    // Stored in List.toString form, for example "[email, user_birthday]".
						    PermissionManager.storePermissions("Facebook", ps.toString());
						}
						
						checkCallback(0, accountInfo);
					}
				}
			}
		}	
	}
	
	 /**
	  * Used only for logging, and it accepts a null session.
	  */
	 public static String getSessionStateString(Session session) {
		 String s = "SessionState = ";
		 if (session == null) {
			 s += "session(null)";
		 } else {
			 s += session.getState().toString();
		 }
		return s;
	 }
	
	// Default permissions
	public static List<String> getDefaultReadPerms() {
		// The read permissions asked for whenever this activity opens a session for reading.
		List<String> perms = new ArrayList<String>();
		perms.add("email");
		perms.add("user_birthday");
		perms.add("read_stream");
		perms.add("user_events");
		perms.add("user_likes");
		perms.add("friends_events");
		perms.add("friends_birthday");
		perms.add("user_photos");
		perms.add("friends_photos");
		
		return perms;
	}

	private void ReqPublishPermissions() {
		// Set before the request so that the resulting OPENED_TOKEN_UPDATED, or an exception, is
		// handled as the publish step in SessionStatusCallback.
		mState = STATE_REQ_PUBLISH;
		Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(this, publishPermissions);
		EdoLog.d(TAG, "ReqPublishPermissions");
		Session s = Session.getActiveSession();
		if (s != null && s.isOpened()) {
			s.requestNewPublishPermissions(req);
		} else {
        	// With no open session no publish permission can be asked for, so the result is -2.
        	mState = STATE_READY;
			checkCallback(-2, null);
		}
	}

  
    private void RequestUserProfile() {
    	// Marks the profile step so that a repeated OPENED notification does not start a second
    	// fetch.
    	mState = STATE_REQ_PROFILE;
		progressDialog = EdoDialogFragment.loading(null, null);
		progressDialog.setCancelCallback(cancelListener);
		progressDialog.show(getSupportFragmentManager(), "fbauth");

    	EdoLog.d(TAG, "RequestUserProfile");
    	// The fetch runs in GetUserProfileAsyncTask because executeAndWait blocks.
    	new GetUserProfileAsyncTask().execute();
    }

    class GetUserProfileAsyncTask extends AsyncTask<Void, Void, Integer>
    {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays -1 unless the session is open and the /me request succeeds.
			int result = -1;
			
			Session s =  Session.getActiveSession();
			if (s != null && s.isOpened()) {
				Request meRequest = new Request(s, "/me", null, HttpMethod.GET, null);
				// Synchronous call, which is allowed here because doInBackground runs off the UI
				// thread.
				Response meResponse = meRequest.executeAndWait();
				EdoLog.d(TAG, "meResp:" + meResponse);
				if (meResponse.getError() == null) //success
				{
					Map<String, Object> meMap = meResponse.getGraphObject().asMap();
					// use hashmap accountInfo to store user info and transfer.
					accountInfo.put("validatedId", meMap.get("id"));
					if (meMap.containsKey("first_name")) {
						accountInfo.put("firstName", meMap.get("first_name"));
					}
					if (meMap.containsKey("last_name")) {
						accountInfo.put("lastName", meMap.get("last_name"));
					}
					if (meMap.containsKey("email")) {
						accountInfo.put("email", meMap.get("email"));
					}
					
					Bundle pParams = new Bundle();
					// With redirect false the endpoint returns JSON with data.url instead of the
					// image. A failed picture request leaves out profileImageURL but does not
					// change the result.
					pParams.putBoolean("redirect", false);
					pParams.putString("height", "200");
					pParams.putString("type", "normal");
					pParams.putString("width", "200");
					Request picRequest = new Request(s, "/me/picture", pParams, HttpMethod.GET, null);
					Response picResponse = picRequest.executeAndWait();
					EdoLog.d(TAG, "picResp:" + picResponse);
					if (picResponse.getError() == null) {
						JSONObject jsonObject = picResponse.getGraphObject().getInnerJSONObject();
						if (jsonObject.has("data")) {
							JSONObject dataObject = jsonObject.optJSONObject("data");
							if (dataObject != null) {
								String profileURL = dataObject.optString("url");
								if (!TextUtils.isEmpty(profileURL)) {
									accountInfo.put("profileImageURL", profileURL);
								}
							}
						}						
					}
					

					String token = s.getAccessToken();
					accountInfo.put("tokenKey", token);
					Date date = s.getExpirationDate();
					if (date != null) {
						// The same millisecond-to-second conversion as in UserProfileCallback.
						long seconds = date.getTime() / 1000;
						accountInfo.put("expires", String.valueOf(seconds));
					}

					accountInfo.put("provider", "Facebook");
					
					result = 0;
				}
			}
			
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A cancel during the fetch wins even when the fetch succeeded.
			if (mCalcelled) {
				EdoLog.e(TAG, "User cancelled while getting profile.");
				checkCallback(-2, null);
			} else {
				checkCallback(result, accountInfo);
			}
		}
    	
    }

  private class SessionStatusCallback implements Session.StatusCallback {
  // Drives the login state machine on every session state change.
    @Override
    public void call(Session session, SessionState state, Exception exception) {
    	EdoLog.d(TAG, "StatusCallback : " + getSessionStateString(session));
    	// Once the activity is finishing, any late session change is reported as -1, if
    	// authFacebook is set, and ignored.
    	if (FbAuthActivity.this.isFinishing()) {
    		if (authFacebook != null) authFacebook.checkCallback(-1, null);
    		return;
    	}
    	if (exception != null) {
    		exception.printStackTrace();

    		// Any exception during the publish request ends the flow with -2 and whatever
    		// accountInfo holds.
    		if (mState == STATE_REQ_PUBLISH) {
    			
    			checkCallback(-2, accountInfo);
    		}
    		 else if (exception instanceof FacebookOperationCanceledException) {
    			checkCallback(-2, null);
    		}
    		else {
    			String m = exception.getMessage();
    			HashMap<String, Object> info = null;
    			if (m != null ) {
    				info = new HashMap<String, Object>();
    				// Only the text after the last colon is kept: "Error: code: denied" becomes "
    				// denied", leading space included.
    				int pos = m.lastIndexOf(":");
    				if (pos != -1) {
    					m = m.substring(pos+1);
    				}
    				//Show the error message
    				info.put("message", m);
    			}
    			checkCallback(-1, info);
    		}
    	} else {
    		
    		if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
    			authFacebook.checkCallback(-1, null);
    			finish();
    		}
    		
    		// A session that has been created but not opened is opened for reading, which leads to
    		// OPENING and then OPENED.
    		if (session.getState() == SessionState.CREATED || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
    			mState = STATE_OPENING;
                Session.OpenRequest req = new Session.OpenRequest(FbAuthActivity.this).setCallback(statusCallback);
                List<String> perms = getDefaultReadPerms();
                req.setPermissions(perms); 
                session.openForRead(req);
            
    		} else if (session.getState() == SessionState.OPENING) {
    			// wait for the session to open
    		} else if (session.getState() == SessionState.OPENED) {
    			List<String> currPerms = session.getPermissions();
    			EdoLog.d(TAG, "Permissions(Opened) = " + currPerms);
    			// Once a step has started, mState has moved on, so a later OPENED notification
    			// only logs an error.
    			if (mState == STATE_OPENING || mState == STATE_READY){
    				if (publishPermissions != null) {
    					ReqPublishPermissions();
    				} else {
    					RequestUserProfile();
    				}
    			} else {
    				EdoLog.e(TAG, "OPENED, State should be STATE_OPENING. mState = " + mState);
    			}
    		} else if (session.getState() == SessionState.OPENED_TOKEN_UPDATED) {
    			List<String> ps = session.getPermissions();
    			List<String> p = new ArrayList<String>();
    			// Copied into a new list because publish_stream may be added below.
    			p.addAll(ps);
    			if (mState == STATE_REQ_PUBLISH) {
    				// new permission has been granted
    				EdoLog.d(TAG, "Permissions(UpdatedPublish) = " + p);
    				//store the new permissions
    				if (p != null) {
    					//When "publish_actions" is granted, "publish_stream" is treated as granted too
    					if (p.contains("publish_actions") && !p.contains("publish_stream")) {
    						// Example: [email, publish_actions] is stored and checked as [email,
    						// publish_actions, publish_stream].
    						p.add("publish_stream");
    					}
    					PermissionManager.storePermissions("Facebook", p.toString());
    				}
    				
    				if (isAuthorized(p, publishPermissions)) {
    					RequestUserProfile();
    				} else {
    					checkCallback(-2, accountInfo);
    				}
    			} else {
    				EdoLog.e(TAG, "OPENED_TOKEN_UPDATED, State should be STATE_REQ_PUBLISH. mState = " + mState);
    			}
    			// Reset after every token update, whatever the branch.
    			mState = STATE_READY;
    		}
		}
    }
  }
}
