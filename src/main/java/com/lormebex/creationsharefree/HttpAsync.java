/*
 * Runs one request against the creation-sharing web API on a background thread and reports the
 * result to an optional listener. A public request method checks its arguments, builds the query
 * string and a multipart body that always begins with the user token, and starts the task with an
 * action code. The background step either saves a binary response to a file, unzipping it when a
 * target directory was given, or keeps a text response for the JSON getters. Progress and the
 * outcome go to an optional progress dialog and notification. Each instance sends one request,
 * because its HTTP client is shut down afterward.
 */
package com.lormebex.creationsharefree;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lormebex.creationsharefree.util.McraftError;
import com.lormebex.creationsharefree.util.McraftErrors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three type arguments are the action code passed to execute, the percent values sent by
 * publishProgress, and the status code that doInBackground returns to onPostExecute.
 */
public class HttpAsync extends AsyncTask<Integer, Integer, Integer>{
	
	//action integer codes, available through getAction()
	public static final int ACTION_NONE = 0;
	/**
	 * Action codes go to executeOnExecutor as the single parameter and are stored in action. Some
	 * request methods set action earlier so that createDialog can choose its text.
	 */
	public static final int ACTION_UPLOAD_CREATION = 1;
	public static final int ACTION_DOWNLOAD_CREATION = 2;
	public static final int ACTION_DOWNLOAD_CREATION_DOWNLOADABLE = 3;
	public static final int ACTION_GET_CREATION_DATA = 4;
	public static final int ACTION_GET_CREATIONS_DATA = 5;
	public static final int ACTION_GET_CREATION_KEYS = 6;
	public static final int ACTION_GET_CREATIONS_BY_KEYS = 7;
	public static final int ACTION_CREATE_USER = 8;
	public static final int ACTION_GET_USER = 9;
	public static final int ACTION_USER_NOT_FOUND = 10;
	public static final int ACTION_VERIFY_USER = 11;
	public static final int ACTION_DELETE_CREATION = 12;
	public static final int ACTION_RATE_CREATION = 13;
	public static final int ACTION_UPDATE_CREATION = 14;
	public static final int ACTION_CHANGE_NICKNAME = 15;
	
	/**
	 * Local status codes are zero or negative, so they never collide with the server error codes
	 * below. STATUS_INVALID_ARGUMENTS is reported only through returnFailure, and the task never
	 * runs in that case.
	 */
	public static final int STATUS_GOOD = 0;
	public static final int STATUS_INVALID_URI = -1;
	public static final int STATUS_ERROR_SENDING = -2;
	public static final int STATUS_ERROR_RECEIVING = -3;
	public static final int STATUS_INVALID_ARGUMENTS = -4;
	
	/**
	 * Server-side codes read from the "error_code" field of a JSON response.
	 * MCRAFT_COULD_NOT_GET_ERROR is produced locally when there is no JSON or the field is
	 * missing.
	 */
	public static final int MCRAFT_OK = 1;
	public static final int MCRAFT_ERROR = 0;
	public static final int MCRAFT_COULD_NOT_GET_ERROR = -1;
	public static final int MCRAFT_ERROR_EMAIL_EXISTS = 1000;
	public static final int MCRAFT_ERROR_EMAIL_INVALID = 1001;
	public static final int MCRAFT_ERROR_NICKNAME_EXISTS = 1002;
	public static final int MCRAFT_ERROR_NICKNAME_INVALID = 1003;
	public static final int MCRAFT_ERROR_CANNOT_GET_KEY = 1004;
	public static final int MCRAFT_ERROR_INSERT_USER_FAILED = 1005;
	public static final int MCRAFT_ERROR_USER_NOT_FOUND = 1006;
	public static final int MCRAFT_ERROR_USER_UPDATE_FAILED = 1007;
	public static final int MCRAFT_ERROR_CREATION_NOT_FOUND = 1008;
	public static final int MCRAFT_ERROR_INVALID_RATING = 1009;
	public static final int MCRAFT_ERROR_ALREADY_RATED = 1010;
	public static final int MCRAFT_ERROR_INVALID_FUNCTION = 1011;
	public static final int MCRAFT_ERROR_NO_CREATION_NAME = 1012;
	public static final int MCRAFT_ERROR_NO_CREATION_DESCRIPTION = 1013;
	public static final int MCRAFT_ERROR_NO_CREATION_CATEGORY = 1014;
	public static final int MCRAFT_ERROR_INSERT_CREATION_FAILED = 1015;
	public static final int MCRAFT_ERROR_INSERT_UPLOAD_QUEUE_FAILED = 1016;
	public static final int MCRAFT_ERROR_UPLOAD_FILE_MISSING = 1017;
	public static final int MCRAFT_ERROR_CREATION_NOT_DELETED = 1018;
	public static final int MCRAFT_ERROR_PERMISSION_DENIED = 1019;
	public static final int MCRAFT_ERROR_BAD_USER_KEY = 9999;
	
	/**
	 * Sent as the "vc" parameter on every API request and on every image URL, because
	 * createGetParams puts it first in each parameter list.
	 */
	public static final String VERSION_CODE = "free_2";
	
	/**
	 * Values for the "type" parameter of getImageURL.
	 */
	public static final String IMAGE_NORMAL = "image";
	public static final String IMAGE_THUMBNAIL = "thumb";
	
	/**
	 * These are static and not final, so changing urlServer later does not update apiURL or
	 * uploadURL, which were built from it when the class was initialised.
	 */
	public static String urlServer = "http://mcpeshare.com:8090/";
	public static String apiURL = urlServer+"api.php";
	
	/**
	 * Values for the "st" parameter of getCreationKeys. SORT_BY_MOST_RECENT and SORT_BY_SEARCH are
	 * also fixed by getLastNCreationKeys and getCreationKeysBySearch.
	 */
	public static final String SORT_BY_DOWNLOADS = "downloads";
	public static final String SORT_BY_RATING = "rating";
	public static final String SORT_BY_VOLUME = "volume";
	public static final String SORT_BY_SEARCH = "search";
	public static final String SORT_BY_MOST_RECENT = "last_n";
	
	/**
	 * Holds the sort value of the last getCreationKeys call, so a listener can tell which ordering
	 * the returned keys belong to.
	 */
	public String sortBy;
	
	private Context context;
	private final String TAG = "CREATION SHARE";
	private DefaultHttpClient httpclient;
	private HttpPost httppost;
	/**
	 * Stays "" for binary downloads. The JSON getters then fail to parse it and fall back to their
	 * defaults.
	 */
	private String responseString = "";
	/**
	 * Read by getEntityBuilder when a request method runs, so setUserToken has to be called before
	 * the request method. Otherwise the request sends an empty token part.
	 */
	private String token = "";
	private String key;
	/**
	 * Non-empty only after downloadDownloadablesFile. doInBackground uses that to decide whether
	 * to unzip the downloaded file into this directory and then delete the file.
	 */
	private String filePath = "";
	/**
	 * Controls both the progress dialog in onPreExecute and the server error dialog in
	 * onPostExecute.
	 */
	private boolean showDialog = false;
	private int icon = R.drawable.ic_launcher;
	private ProgressDialog dialog;
	private AsyncTaskListener listener = null;
	
    /**
     * A fixed id, so every notification from this class updates the same notification slot.
     */
    private final int notificationId = 1;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private String finishedMessage = "";
    private String finishedErrorMessage = "";
    
    private String uploadURL = urlServer+"receivefile.php";
    /**
     * Where the binary branch of doInBackground writes the response body.
     */
    private String zipFilePath = "";
    
    /**
     * The constructor default is STATUS_GOOD. createHttpPost resets it for each request, and
     * onPostExecute overwrites it with the final result.
     */
    private int status = STATUS_GOOD;
    private int action = ACTION_NONE;
    /**
     * Starts at -1 so the first progress value, even 0, is shown. After that only increasing
     * percentages are forwarded.
     */
    private int oldPercent = -1;
    
    private Executor mExecutor;
    
    private Progress progress;
    
    /**
     * Gives other code a public way to call the task's protected publishProgress. The value then
     * reaches onProgressUpdate on the UI thread.
     */
    public class Progress{
    	private HttpAsync async;
    	public Progress(HttpAsync task){
    		async = task;
    	}
    	public void publish(int val){
    		async.publishProgress(val);
    	}
    }
	
	/**
	 * All three constructors use the thread-pool executor, so several instances can run at the
	 * same time instead of waiting in the serial queue.
	 */
	public HttpAsync(Context context){
		this.context = context;
		mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
		initialize();
	}
	public HttpAsync(Context context, AsyncTaskListener listener){
		this.context = context;
		mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
		this.listener = listener;
		initialize();
	}
	public HttpAsync(Context context, AsyncTaskListener listener, boolean showDialog){
		this.context = context;
		mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
		this.listener = listener;
		setShowDialog(showDialog);
		initialize();
	}
	/**
	 * Creates a fresh HTTP client for each instance. doInBackground shuts this client down after
	 * its one request.
	 */
	private void initialize(){
		httpclient = new DefaultHttpClient();
    	progress = new Progress(this);
	}
	/**
	 * Returns this, so calls can be chained before a request method, for example new
	 * HttpAsync(ctx, l).showDialog().verifyUser().
	 */
	public HttpAsync setShowDialog(boolean value){
		showDialog = value;
		return this;
	}
	public HttpAsync showDialog(){
		return this.setShowDialog(true);
	}
	/**
	 * Runs from onPreExecute before doInBackground sets action. The message therefore only matches
	 * the operation for the request methods that assign action before executing: create user,
	 * change nickname, upload, update and downloadable download. Other requests get the default
	 * text.
	 */
	public void createDialog(){
		if (!showDialog) return;
		
		dialog = new ProgressDialog(context);
		dialog.setIcon(icon);
	    dialog.setTitle(R.string.app_name);
	    
	    boolean dialogIndeterminate = true;
	    boolean dialogCancelable = false;
	    String dialogText = "";
	    
	    // Only the downloadable download gets a determinate bar, because its progress comes from
	    // the known content length. The others spin.
	    switch(getAction()){
	    	case HttpAsync.ACTION_DOWNLOAD_CREATION_DOWNLOADABLE:
	    		dialogIndeterminate = false;
	    		dialogText = context.getString(R.string.dialog_download_title);
	    		break;
	    	case HttpAsync.ACTION_UPLOAD_CREATION:
	    		dialogText = context.getString(R.string.dialog_upload_title);
	    		break;
	    	case HttpAsync.ACTION_UPDATE_CREATION:
	    		dialogText = context.getString(R.string.dialog_save_changes_title);
	    		break;
	    	case HttpAsync.ACTION_CREATE_USER:
	    		dialogText = context.getString(R.string.dialog_create_user_title);
	    		break;
	    	case HttpAsync.ACTION_CHANGE_NICKNAME:
	    		dialogText = context.getString(R.string.dialog_save_changes_title);
	    		break;
	    	default:
	    		dialogText = context.getString(R.string.dialog_default_title);
	    }
	    
	    dialog.setIndeterminate(dialogIndeterminate);
	    dialog.setCancelable(dialogCancelable);
	    dialog.setMessage(dialogText);
	    dialog.show();
	}
	/**
	 * Does nothing until createDialog has actually built the dialog, which needs showDialog and
	 * onPreExecute to have run.
	 */
	public void setDialogTitle(int stringCode){
		if (dialog != null) dialog.setTitle(stringCode);
	}
	public void setDialogTitle(String title){
		if (dialog != null) dialog.setTitle(title);
	}
	/**
	 * Only downloadCreationFile calls this. The manager and builder it sets are what onPreExecute,
	 * onProgressUpdate and onPostExecute check before posting updates.
	 */
	private void createNotification(String title, String finished, String finishedError){
		mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(title);
		mBuilder.setSmallIcon(icon);
		finishedMessage = finished;
		finishedErrorMessage = finishedError;
	}
	/**
	 * A non-empty encoded query is appended after "?". For example, "vc=free_2&f=verifyUser"
	 * becomes apiURL + "?vc=free_2&f=verifyUser". A malformed URI is logged and recorded as
	 * STATUS_INVALID_URI, and doInBackground then returns at once.
	 */
	private void createHttpPost(String params){
		if (!params.equals("")) params = "?"+params;
		try{
			httppost = new HttpPost(apiURL+params);
			status = STATUS_GOOD;
		}catch (Exception e){
			Log.e(TAG, "E = "+e.toString());
			status = STATUS_INVALID_URI;
		}
	}
	private void createHttpPost(){ createHttpPost(""); }
	/**
	 * Every parameter list starts with the version code, so each request and image URL identifies
	 * the client build.
	 */
	private static List<NameValuePair> createGetParams(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addParam(params, "vc", VERSION_CODE);
		return params;
	}
	private static void addParam(List<NameValuePair> params, String name, String value){
		params.add(new BasicNameValuePair(name, value));
	}
	/**
	 * Converts the int with string concatenation, so a rating of 5 is sent as "5".
	 */
	private static void addParam(List<NameValuePair> params, String name, int value){
		addParam(params, name, ""+value);
	}
	/**
	 * Form-encodes names and values as UTF-8, so a search for "red house" becomes
	 * solr_q=red+house.
	 */
	private static String getParamsString(List<NameValuePair> params){
		return URLEncodedUtils.format(params, "UTF-8");
	}
	public void setUserToken(String token){
		this.token = token;
	}
	/**
	 * Builds a URL string for an image without sending any request. The token is not included
	 * because the URL carries only query parameters.
	 */
	public static String getImageURL(String key, String type, int dir){
		 List<NameValuePair> params = createGetParams();
		 addParam(params, "f", "getimage");
		 addParam(params, "key", key);
		 addParam(params, "type", type);
		 addParam(params, "dir", dir);
		 String paramsString = getParamsString(params);
		 
		 return apiURL+"?"+paramsString;
	}
	/**
	 * Null arguments are treated as empty. At least one of email or nickname must be non-empty, or
	 * the listener is told of STATUS_INVALID_ARGUMENTS at once.
	 */
	public void getUser(String email, String nickname){
		if (email == null) email = "";
		if (nickname == null) nickname = "";
		if (email.equals("") && nickname.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		 
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "userNotFound");
		addParam(params, "email", email);
		addParam(params, "nickname", nickname);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_USER_NOT_FOUND);
	}
	/**
	 * Looks a user up by any non-empty mix of key, email and nickname. Empty values are still sent
	 * as empty parameters.
	 */
	public void getUser(String key, String email, String nickname){
		if (key == null) key = "";
		if (email == null) email = "";
		if (nickname == null) nickname = "";
		if (key.equals("") && email.equals("") && nickname.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		 
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getUser");
		addParam(params, "key", key);
		addParam(params, "email", email);
		addParam(params, "nickname", nickname);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_USER);
	}
	/**
	 * Sends only the version code, the function name and the token part, so the result depends on
	 * whatever token was set beforehand.
	 */
	public void verifyUser(){
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "verifyUser");
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_VERIFY_USER);
	}
	/**
	 * action is set before validation so that a failure reported through returnFailure still
	 * carries the right action for the listener.
	 */
	public void createUser(String nickname){
		action = ACTION_CREATE_USER;
		
		if (nickname == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (nickname.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "createUser");
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		StringBody nicknameSB = new StringBody(nickname, ContentType.TEXT_PLAIN);
		HttpEntity reqEntity = this.getEntityBuilder().addPart("nickname", nicknameSB).build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_CREATE_USER);
	}
	/**
	 * Same flow as createUser. The nickname goes in the multipart body rather than the query
	 * string.
	 */
	public void changeNickname(String nickname){
		action = ACTION_CHANGE_NICKNAME;
		
		if (nickname == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (nickname.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "changeNickname");
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		StringBody nicknameSB = new StringBody(nickname, ContentType.TEXT_PLAIN);
		HttpEntity reqEntity = this.getEntityBuilder().addPart("nickname", nicknameSB).build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_CHANGE_NICKNAME);
	}	
	public void getCreationData(String key){
		if (key == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (key.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		 
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getCreationData");
		addParam(params, "key", key);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_CREATION_DATA);
	}
	/**
	 * The key is kept so the listener can read it through getKey and tell which creation the
	 * result refers to.
	 */
	public void deleteCreation(String key){
		if (key == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (key.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		this.key = key;
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "deleteCreation");
		addParam(params, "key", key);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_DELETE_CREATION);
	}
	/**
	 * Ratings outside 1 to 5 are rejected locally before any request is built.
	 */
	public void rateCreation(String key, int rating){
		if (key == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (key.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (rating < 1 || rating > 5) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		this.key = key;
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "rateCreation");
		addParam(params, "key", key);
		addParam(params, "rating", rating);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_RATE_CREATION);
	}
	/**
	 * A count of zero or less is rejected. Otherwise it is sent as "n".
	 */
	public void getCreationsData(int count){
		if (count <= 0) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getLastNCreations");
		addParam(params, "n", count);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_CREATIONS_DATA);
	}
	public void getLastNCreationKeys(int count){
		if (count <= 0) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getCreationKeys");
		addParam(params, "st", SORT_BY_MOST_RECENT);
		addParam(params, "n", count);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_CREATION_KEYS);
	}
	/**
	 * Both overloads pass their arguments to the four-argument version. The two-argument-free one
	 * passes a null user key, so no user filter is sent.
	 */
	public void getCreationKeys(int count, int category, String sortBy){
		getCreationKeys(count, category, sortBy, null);
	}
	public void getCreationKeysForUser(int count, int category, String sortBy, String userKey){
		getCreationKeys(count, category, sortBy, userKey);
	}
	/**
	 * Requires a positive count and a non-empty sort value. The category filter is sent only when
	 * it is above zero, and the user filter only when the key is non-empty.
	 */
	public void getCreationKeys(int count, int category, String sortBy, String userKey){
		if (count <= 0) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		else if (sortBy == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		else if (sortBy.length() == 0) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		boolean hasUserKey = true;
		if (userKey == null) hasUserKey = false;
		else if (userKey.length() == 0) hasUserKey = false;
		
		this.sortBy = sortBy;
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getCreationKeys");
		addParam(params, "st", sortBy);
		if (category > 0) addParam(params, "s_category", category);
		addParam(params, "n", count);
		if (hasUserKey) addParam(params, "s_user_key", userKey);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_CREATION_KEYS);
	}
	/**
	 * The search text is not checked. A null query goes to BasicNameValuePair as-is.
	 */
	public void getCreationKeysBySearch(int count, String searchQuery){
		if (count <= 0) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getCreationKeys");
		addParam(params, "solr_q", searchQuery);
		addParam(params, "st", SORT_BY_SEARCH);
		addParam(params, "n", count);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_CREATION_KEYS);
	}
	/**
	 * Sends at most count keys starting at index start, clipped to the array end. For example,
	 * five keys with start 3 and count 4 send only keys[3] and keys[4] as "k3,k4,". A start past
	 * the end sends an empty string.
	 */
	public void getCreationsByKeys(String[] keys, int start, int count){
		if (count <= 0 || start < 0 || keys == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		
		String keysString = "";
		for (int i = start; i < keys.length && i < start + count; i++){
			keysString += keys[i]+",";
		}
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getCreationsByKeys");
		addParam(params, "show", "tiny");
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().addPart("keys", new StringBody(keysString, ContentType.TEXT_PLAIN)).build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_GET_CREATIONS_BY_KEYS);
	}
	/**
	 * The file is saved at filePath and kept, because this.filePath stays "" and no unzip or
	 * delete follows. A notification is prepared so download progress shows outside the app.
	 */
	public void downloadCreationFile(String key, String filePath){
		if (key == null || filePath == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (key.equals("") || "".equals(filePath)) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		 
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getCreationFile");
		addParam(params, "key", key);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		
		this.zipFilePath = filePath;
		createNotification("Downloading Creation..."
						, "Download Complete!"
						, "Download Failed!"
						);
		executeOnExecutor(mExecutor, ACTION_DOWNLOAD_CREATION);
	}
	/**
	 * Here filePath is the temporary zip location and downloadsDirectory is where its contents are
	 * unpacked. Setting action first gives this download a determinate progress dialog.
	 */
	public void downloadDownloadablesFile(String key, String filePath, String downloadsDirectory){
		action = ACTION_DOWNLOAD_CREATION_DOWNLOADABLE;
		
		if (key == null || downloadsDirectory == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (key.equals("") || downloadsDirectory.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		 
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "getDownloadablesFile");
		addParam(params, "key", key);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		HttpEntity reqEntity = this.getEntityBuilder().build();
		httppost.setEntity(reqEntity);
		
		this.zipFilePath = filePath;
		this.filePath = downloadsDirectory;
		// This executor is the same one the constructors put in mExecutor.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ACTION_DOWNLOAD_CREATION_DOWNLOADABLE);
	}
	/**
	 * There is no argument check. The file part is read from filePath when the request is sent,
	 * and the text fields are sent as plain-text parts.
	 */
	public void uploadCreation(String creation_name, String creation_description, int creation_category, int creation_privacy, String filePath){
		action = ACTION_UPLOAD_CREATION;
		
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "uploadCreation");
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		FileBody file = new FileBody(new File(filePath));
		StringBody name = new StringBody(creation_name, ContentType.TEXT_PLAIN);
		StringBody description = new StringBody(""+creation_description, ContentType.TEXT_PLAIN);
		StringBody category = new StringBody(""+creation_category, ContentType.TEXT_PLAIN);
		StringBody privacy = new StringBody(""+creation_privacy, ContentType.TEXT_PLAIN);
		HttpEntity reqEntity = this.getEntityBuilder()
			.addPart("creation_file", file)
			.addPart("name", name)
			.addPart("description", description)
			.addPart("category", category)
			.addPart("privacy", privacy)
			.build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_UPLOAD_CREATION);
	}
	/**
	 * Only supplied values are sent. Null strings and negative ints leave out their parts. For
	 * example, updateCreation(k, "New", null, -1, 0, -1) sends token, name and privacy=0.
	 */
	public void updateCreation(String key, String name, String description, int category
			, int privacy, int default_direction){
		action = ACTION_UPDATE_CREATION;
		
		if (key == null) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		if (key.equals("")) { returnFailure(STATUS_INVALID_ARGUMENTS); return; }
		 
		List<NameValuePair> params = createGetParams();
		addParam(params, "f", "updateCreation");
		addParam(params, "key", key);
		String paramsString = getParamsString(params);
		createHttpPost(paramsString);
		
		MultipartEntityBuilder builder = this.getEntityBuilder();
		if (name != null){
			StringBody name_sb = new StringBody(name, ContentType.TEXT_PLAIN);
			builder.addPart("name", name_sb);
		}
		if (description != null){
			StringBody description_sb = new StringBody(""+description, ContentType.TEXT_PLAIN);
			builder.addPart("description", description_sb);
		}
		if (category >= 0){
			StringBody category_sb = new StringBody(""+category, ContentType.TEXT_PLAIN);
			builder.addPart("category", category_sb);
		}
		if (privacy >= 0){
			StringBody privacy_sb = new StringBody(""+privacy, ContentType.TEXT_PLAIN);
			builder.addPart("privacy", privacy_sb);
		}
		if (default_direction >= 0){
			StringBody default_direction_sb = new StringBody(""+default_direction, ContentType.TEXT_PLAIN);
			builder.addPart("default_direction", default_direction_sb);
		}
		HttpEntity reqEntity = builder.build();
		httppost.setEntity(reqEntity);
		executeOnExecutor(mExecutor, ACTION_UPDATE_CREATION);
	}
	/**
	 * Every request body starts with the token as a plain-text part, which is why the token must
	 * be set before any request method.
	 */
	private MultipartEntityBuilder getEntityBuilder(){
		StringBody token_sb = new StringBody(token, ContentType.TEXT_PLAIN);
		return MultipartEntityBuilder.create().addPart("token", token_sb);
	}
	/**
	 * Shows the notification at 0% when one was prepared, then the progress dialog. Both run on
	 * the UI thread before the request starts.
	 */
	@Override
	protected void onPreExecute(){
		if (mBuilder != null && mNotifyManager != null){
			mBuilder.setProgress(100, 0, false);
			mNotifyManager.notify(notificationId, mBuilder.build());
		}
		createDialog();
		super.onPreExecute();
	}
	/**
	 * Sends the prepared POST and handles the response. A non-200 reply or a missing body returns
	 * STATUS_ERROR_RECEIVING, and so does an exception while reading. An exception while sending
	 * returns STATUS_ERROR_SENDING. Otherwise it returns status, which createHttpPost set to
	 * STATUS_GOOD.
	 */
	@Override
	protected Integer doInBackground(Integer... params){
		if (status == STATUS_INVALID_URI) return STATUS_INVALID_URI;
		// The executed action code replaces any value set earlier, so getAction always reports
		// what actually ran.
		action = params[0];
		try{
			HttpResponse response = httpclient.execute(httppost);
			InputStream input = null;
	        OutputStream output = null;
			try{
				if (response.getStatusLine().getStatusCode() != 200){
					Log.e(TAG, "Server returned HTTP "+response.getStatusLine().getStatusCode()
						+" "+response.getStatusLine().getReasonPhrase());
					return STATUS_ERROR_RECEIVING;
				}
				HttpEntity resEntity = response.getEntity();
	            if (resEntity != null){
	            	long total = 0;
	                // The length is -1 when the server sends no Content-Length. In that case no
	                // progress is published.
	                long resLength = resEntity.getContentLength();
	                String contentType = "";
	                if (resEntity.getContentType() != null){
	                	contentType = resEntity.getContentType().getValue();
	                }
	                input = resEntity.getContent();
	                // Only an exact "application/octet-stream" type is saved as a file. Any other
	                // type, or none (""), is read as text.
	                switch (contentType){
		                case "application/octet-stream":
			                output = new FileOutputStream(zipFilePath);
			                byte data[] = new byte[4096];
			                int count;
			                while ((count = input.read(data)) != -1){
			                	total += count;
			                	// For example, 2048 bytes read of 8192 publishes (2048*100)/8192 =
			                	// 25. Computing in long avoids overflow on large files.
			                	if (resLength > 0){
			                		this.publishProgress((int)(total*100/resLength));
			                	}
			                    output.write(data, 0, count);
			                }
			                // A non-empty directory means this is a downloadable bundle, so it is
			                // unpacked there and the zip removed.
			                if (!this.filePath.equals("")){
				                Decompress decompressLocalFile = new Decompress(this.zipFilePath, this.filePath);
				                decompressLocalFile.unzip();
				                status = STATUS_GOOD;
				                // Only an unzipped download is temporary; a creation file is kept.
				                File zipFileObj = new File(this.zipFilePath);
				                zipFileObj.delete();
			                }
			                break;
		                default:
		                	// Reads the text as ISO-8859-1 and adds "\n" after each line, so the
		                	// stored string is the body with normalised line endings.
		                	BufferedReader r = new BufferedReader(new InputStreamReader(input, "iso-8859-1"), 8);
		                	StringBuilder responseBuilder = new StringBuilder();
		                	String line = r.readLine() + "\n";
		                	responseBuilder.append(line);
		                	while ((line = r.readLine()) != null) {
		                		responseBuilder.append(line + "\n");
		                	}
		                	this.responseString = responseBuilder.toString();
	                }
	            }else{
	            	return STATUS_ERROR_RECEIVING;
	            }
			}catch (Exception e){
				Log.e(TAG, "E = "+e.toString());
				status = STATUS_ERROR_RECEIVING;
				return STATUS_ERROR_RECEIVING;
			}finally{
				try{
					if (output != null) output.close();
					if (input != null) input.close();
				}catch (IOException ignored){
				}
				// The finally block runs on every path, including the early returns. After the
				// shutdown this client cannot send again.
				httpclient.getConnectionManager().shutdown();
			}
		}catch (Exception e){
			Log.e(TAG, "E = "+e.toString());
			status = STATUS_ERROR_SENDING;
		}
		
		// Reached on success or after a sending failure. In both cases the status field holds the
		// code.
		return status;
	}
	/**
	 * Runs on the UI thread. A value is applied only when it is higher than the last one shown, so
	 * repeats like 25, 25 update once.
	 */
	@Override
	protected void onProgressUpdate(Integer... values){
		int percent = values[0];
        if (percent > oldPercent){
        	Log.d(TAG, "Progress: "+percent+"%");
        	if (mBuilder != null && mNotifyManager != null){
        		mBuilder.setProgress(100, percent, false);
                mNotifyManager.notify(notificationId, mBuilder.build());
        	}
        	if (dialog != null) dialog.setProgress(percent);
            oldPercent = percent;
        }
	}
	/**
	 * Runs on the UI thread after doInBackground. It stores the result for getStatusCode, finishes
	 * the notification with the success or failure text, closes the progress dialog, and shows any
	 * server error before notifying the listener.
	 */
	@Override
	protected void onPostExecute(Integer result){
		status = result;
		if (mBuilder != null && mNotifyManager != null){
			String text;
			if (result.intValue() == STATUS_GOOD) text = finishedMessage;
			else text = finishedErrorMessage;
            mBuilder.setContentText(text).setProgress(0,0,false);
            mNotifyManager.notify(notificationId, mBuilder.build());
        }
		if (dialog != null) dialog.dismiss();
		// Runs even on success, because showResponseErrorDialog itself returns when the server
		// code is OK or unreadable.
		if (showDialog) showResponseErrorDialog();
		if (listener != null) listener.onTaskComplete(this, result);
		super.onPostExecute(result);
	}
	/**
	 * Shows the message for the server error code, plus the resolution after a blank line when
	 * there is one. It shows nothing when the code is MCRAFT_OK or could not be read.
	 */
	public void showResponseErrorDialog(){
		McraftError err = getResponseError();
		int errCode = err.getErrorCode();
		if (errCode == HttpAsync.MCRAFT_COULD_NOT_GET_ERROR || errCode == HttpAsync.MCRAFT_OK) return;
		
		String errMessage = err.getErrorMessage(context);
		String errResolution = err.getErrorResolution(context);
		String message = errMessage;
		if (!errResolution.equals("")) message += "\n\n"+errResolution;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(icon);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.okay, null);
	    AlertDialog diag = builder.create();
	    diag.show();
	}
	public String getResponseString(){
		return responseString;
	}
	/**
	 * Parses the stored response again on every call. On parse failure it logs the error and
	 * returns null, so each getter below copes with null.
	 */
	public JSONObject getResponseJSON(){
		JSONObject jObject = null;
		String response = getResponseString();
		try{
			jObject = new JSONObject(response);
		}catch(JSONException e){
			Log.e(TAG, "ERROR failed to create JSONObject from response!");
			e.printStackTrace();
		}
		return jObject;
	}
	/**
	 * Returns MCRAFT_COULD_NOT_GET_ERROR when the response is not JSON or has no "error_code"
	 * field.
	 */
	public int getResponseErrorCode(){
		JSONObject jObject = getResponseJSON();
		return jObject != null ? jObject.optInt("error_code", MCRAFT_COULD_NOT_GET_ERROR) : MCRAFT_COULD_NOT_GET_ERROR;
	}
	public McraftError getResponseError(){
		return McraftErrors.getError(getResponseErrorCode());
	}
	public String getResponseErrorMessage(){
		JSONObject jObject = getResponseJSON();
		return jObject == null ? "" : jObject.optString("error", "");
	}
	public String getResponseStatus(){
		JSONObject jObject = getResponseJSON();
		return jObject == null ? "" : jObject.optString("status", "");
	}
	/**
	 * Download responses are usually binary, so responseString stays "" and the code comes back as
	 * MCRAFT_COULD_NOT_GET_ERROR. Success then depends on the local status instead. Every other
	 * action needs error_code == MCRAFT_OK.
	 */
	public boolean wasResponseSuccess(){
		switch(getAction()){
			case HttpAsync.ACTION_DOWNLOAD_CREATION:
			case HttpAsync.ACTION_DOWNLOAD_CREATION_DOWNLOADABLE:
				if (getResponseErrorCode() != HttpAsync.MCRAFT_COULD_NOT_GET_ERROR){
					return getResponseErrorCode() == HttpAsync.MCRAFT_OK;
				}else{
					return getStatusCode() == HttpAsync.STATUS_GOOD;
				}
		}
		return getResponseErrorCode() == HttpAsync.MCRAFT_OK;
	}
	public int getStatusCode(){
		return status;
	}
	public int getAction(){
		return action;
	}
	public String getKey(){
		return key;
	}
	public JSONArray getResponseDataJSONArray(){
		JSONObject jObject = getResponseJSON();
		return jObject == null ? null : jObject.optJSONArray("data");
	}
	public JSONObject getResponseDataJSONObject(){
		JSONObject jObject = getResponseJSON();
		return jObject == null ? null : jObject.optJSONObject("data");
	}
	/**
	 * Called on the caller's thread instead of executing the task, so the listener hears of the
	 * failure before the request method returns. No dialog or notification is shown.
	 */
	private void returnFailure(int status){
		this.status = status;
		if (listener != null) listener.onTaskComplete(this, status);
	}
}
