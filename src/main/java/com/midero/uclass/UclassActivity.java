/*
 * Main Cordova activity. On create it prepares the web view by clearing history and session
 * cookies and installing the web and chrome clients. It starts PDF library setup and a version
 * check on background threads, exposes Interop to JavaScript as "ucbook", and starts the UDP
 * classroom daemon with a LockScreen. If EDITION_MODE is not "zhenjiang" it loads login.html
 * directly. For "zhenjiang" it runs an OAuth chain: authorize, then getCodeAuthListener receives
 * the code, getTokenAsync posts it for a token, and mHandler on the UI thread fetches the uid,
 * stores it as "guid" and loads the zhenjiang login page. On the way out, onStop dismisses dialogs
 * and onDestroy records an exit statistic and stops the services and the daemon.
 */
package com.midero.uclass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.quaralia.auth.sdk.AsyncAuthRunner;
import com.quaralia.auth.sdk.EpointAuth;
import com.quaralia.auth.sdk.EpointAuthListener;
import com.quaralia.auth.sdk.RequestListener;
import com.quaralia.auth.sdk.auth.Oauth2AccessToken;
import com.quaralia.auth.sdk.exception.EpointRunException;
import com.quaralia.auth.sdk.model.EpointAuthParameters;
import com.quaralia.auth.sdk.openapi.OpenAPI;
import com.quaralia.auth.sdk.openapi.RefreshListener;
import com.midero.uclass.db.PrefereStore;
import com.midero.uclass.homework.HomeworkService;
import com.midero.uclass.network.NetworkStatus;
import com.midero.uclass.statistics.ActionKey;
import com.midero.uclass.statistics.StatisticUtils;
import com.midero.uclass.update.UpdateDialog;
import com.midero.uclass.update.VersionManager;
import com.midero.uclass.util.BookDownloader;
import com.midero.uclass.util.UclassUtils;
import com.midero.uclass.webviewclient.UclassICSWebviewClient;
import com.midero.uclass.webviewclient.UclassWebviewClient;
import com.radaee.pdf.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;
import org.apache.cordova.api.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class UclassActivity extends DroidGap{
	public static final String AUTH_PARAMS_CLIENT_ID = "client_id";
    public static final String AUTH_PARAMS_CLIENT_SECRET = "client_secret";
    public static final String AUTH_PARAMS_GRANT_TYPE = "grant_type";
    public static final String AUTH_PARAMS_REDIRECT_URL = "redirect_uri";
    public static final String AUTH_PARAMS_CODE = "code";
    /**
     * Shown by createAlertDialog when there is no connection; that dialog's only button closes the
     * activity.
     */
    private static final String NETWORK_ERROE = "无法连接到网络，请检查网络连接配置！";
	/**
	 * One Interop is shared by JavaScript (as "ucbook") and by the daemon, so properties set from
	 * Java, such as "guid" and "currentClassRoomHost", become readable by the page.
	 */
	private Interop interop = new Interop();
	private UclassroomDaemon daemon;
	private EpointAuth mEpointAuth;
	/**
	 * Set on the token request's callback just before MSG_FETCH_TOKEN_SUCCESS is posted, then read
	 * by mHandler; it stays null if the token step fails.
	 */
	private Oauth2AccessToken mAccessToken;
	private Dialog updateDialog;
	private String mCode;
	private String url;
	private String token;
	private String userguid;
	/**
	 * These codes only go to mHandler, so sharing the value 1 with
	 * UclassConfig.OPEN_UPDATE_DIALOG, which goes to handler, causes no clash.
	 */
	private static final int MSG_FETCH_TOKEN_SUCCESS = 1;
	private static final int MSG_FETCH_TOKEN_FAILED = 2;
	private AlertDialog NetworkErroeDialog;
	private static String zhenjiang = "zhenjiang";
	private String edition;
	/**
	 * Created with no looper argument on the thread building the activity, so messages that
	 * VersionManager posts from its background thread are handled on the UI thread, where the
	 * dialog can be built.
	 */
	private final Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            if(msg.what == UclassConfig.OPEN_UPDATE_DIALOG){
            	String apkPath = msg.getData().getString("apkUrl");
            	ArrayList<String> fixInfoList = msg.getData().getStringArrayList("fixInfo");
            	// Skips the dialog if the activity is already finishing, since a dialog needs a
            	// live window.
            	if(!isFinishing()){
            		updateDialog = new UpdateDialog(UclassActivity.this,R.style.MyDialog,apkPath,fixInfoList);
            		updateDialog.show();        		
            	}            	
            }
        }
	};
	/**
	 * Receives the outcome of getTokenAsync and runs the follow-up steps on the UI thread; on
	 * success it asks the user info endpoint for the uid.
	 */
	Handler mHandler = new Handler(){    
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FETCH_TOKEN_SUCCESS:
            	token = mAccessToken.getToken();
            	// The user info endpoint is the auth server base URL plus "Data/".
            	url = UclassConfig.EPOINT_AUTH_SERVER_URL + "Data/";	
        	    OpenAPI.getUserInfo(url,token, new RefreshListener() {
				
				@Override
				public void onException(Exception e) {
						Toast.makeText(UclassActivity.this, "获取 Guid失败", Toast.LENGTH_SHORT).show();									
					
				}
				
				@Override
				public void onComplete(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);					
						// A missing "uid" makes getString throw, which lands in the catch and then
						// in the failure toast below, the same as an empty uid.
						if(jsonObject.getString("uid") != null && !jsonObject.getString("uid").equals("")){
							 
							userguid = jsonObject.getString("uid");
							// The uid is stored in Interop as "guid" before the zhenjiang login
							// page loads, so that page can read it.
							interop.setPropertySync("guid", userguid);
							loadUrl("file:///android_asset/www/login-zhenjiang.html");
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(UclassActivity.this, "获取 Guid失败", Toast.LENGTH_SHORT).show();
				}
			});
                break;
            case MSG_FETCH_TOKEN_FAILED:
                    Toast.makeText(UclassActivity.this, "获取 Token 失败", Toast.LENGTH_SHORT).show();              
                break;
            }
            
        }
	};
	
  
    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d("UclassActivity", "onCreate:"+this.toString());
        super.onCreate(savedInstanceState);
        // init() creates appView, so it must come before every appView call below.
        init();
        appView.clearHistory();
        // Dropping session cookies makes each launch start without a previous web session.
        removeAllCookie(appView);
        initWebviewClient();
        initPdfGlobal();
        checkNewVersion();
        appView.addJavascriptInterface(interop, "ucbook");
        LockScreen lockScreen = new LockScreen(this);
        if (!lockScreen.isActived()) {
        	// Without device admin rights the daemon still runs, but its lockScreen() skips
        	// locking until the user grants this request.
        	lockScreen.sendActivedAdminRequest();
        }
        // The daemon shares interop and lockScreen and runs until onDestroy calls setStop.
        daemon = new UclassroomDaemon(interop, lockScreen);
        daemon.start();
		edition = UclassConfig.EDITION_MODE;
		
		if(edition.equals(zhenjiang)){
			// A black blank page holds the screen while the OAuth code and token steps run;
			// mHandler replaces it with the zhenjiang login page once the uid is known.
			super.loadUrl("data:text/html,<body style='background-color:black;'></body>");
			// When offline the flow never starts, and the dialog's OK button finishes the
			// activity.
			if(isOnline()){
				mEpointAuth = new EpointAuth(this, "YOUR_CLIENT_ID", UclassConfig.EPOINT_AUTH_SERVER_URL + "default.html", "", UclassConfig.EPOINT_AUTH_SERVER_URL + "oauth/Authorize");
			    // The code from the authorize step reaches getCodeAuthListener.onComplete, which
			    // starts getTokenAsync.
			    mEpointAuth.authorize(new getCodeAuthListener(),0);
			}
			else{				
				createAlertDialog(NETWORK_ERROE);
			}			
		}else{
			super.loadUrl("file:///android_asset/www/login.html");
		}
    }
    
    /**
     * Runs Global.Init on a background thread so library setup does not block onCreate; nothing
     * here waits for it to finish.
     */
    private void initPdfGlobal() {
		new Thread(new Runnable() {
			public void run() {
				Global.Init(UclassActivity.this);

			}
		}).start();
	}
    @Override
    protected void onStart() {
    	
    	super.onStart();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(UclassUtils.IS_DEBUG){
			LOG.i(UclassUtils.LOGTAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
		}
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	// Dialogs are dismissed when the activity leaves view so they do not outlive its window.
    	if(updateDialog != null && updateDialog.isShowing()){
    		updateDialog.dismiss();
    	}
    	if(NetworkErroeDialog != null && NetworkErroeDialog.isShowing()){
    		NetworkErroeDialog.dismiss();
    	}
    	super.onStop();
    }
    @Override
    public void onDestroy() {
    	// An exit item is recorded only when this run collected statistics. It is written out only
    	// when a user account is stored, so with an empty account name the item is added but not
    	// saved here.
    	if(StatisticUtils.actionItemList.size()>0){
    		PrefereStore store = new PrefereStore(UclassActivity.this);
    		String userName = store.getUserAccount();
    		JSONObject jsonObject = new JSONObject();
    		try {
    			jsonObject.put("ExitAppUserName", userName);
    			
				StatisticUtils.addActionItem(ActionKey.EXIT_APP, jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		if(!TextUtils.isEmpty(userName)){
    			StatisticUtils.saveActionDataToXml(UclassActivity.this);
    		}
    	}
    	
    	// Stops the periodic refreshes, pauses downloads and stops the daemon before the activity
    	// goes; closing the daemon's socket unblocks its waiting receive.
    	HomeworkService.stopRefreshData();
    	LoginService.stopRefreshData();
    	BookDownloader.onPauseDownload();
    	daemon.setStop();
        super.onDestroy();
    }
    private void initWebviewClient(){
    	CordovaWebViewClient webViewClient;
    	// Devices older than Honeycomb get UclassWebviewClient and newer ones get
    	// UclassICSWebviewClient.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    		webViewClient = new UclassWebviewClient(this, appView);
    	}else{
    		webViewClient = new UclassICSWebviewClient(this, appView);
    	}
    	
    	appView.setWebViewClient(webViewClient);
    	appView.setWebChromeClient(new CordovaChromeClient(this, appView) {
            // Replaces the page's alert() with a native dialog that cannot be cancelled. The page
            // stays blocked until OK calls result.confirm(), and returning true tells the WebView
            // the alert is handled.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(UclassActivity.this);
                builder.setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
                return true;
            };

        });    	
    	// The web client is also handed the view directly, after both clients are installed.
    	webViewClient.setWebView(appView);
    }
    /**
     *  清除会话 cookie
     * @param webview
     */
    public static void removeAllCookie(CordovaWebView webview){
       	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);
    	cookieManager.removeSessionCookie();
    }
    private void checkNewVersion(){
    	// The check runs only when a network is available, on its own thread. Any exception is
    	// swallowed, so a failed check is silent, and a found update comes back through handler as
    	// OPEN_UPDATE_DIALOG.
    	if(NetworkStatus.getInstance(this).isNetWorkEnable()){
    		new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						new VersionManager(UclassActivity.this,handler).checkNewVersion();
					}catch(Exception e){
					}
				}
			}).start();
    	}
    }
    
    @Override
    public void onReceivedError(int errorCode, String description, final String failingUrl) {
        // The error page is loaded only when it is a file URL or whitelisted and differs from the
        // failing URL; the last test stops an error page that itself fails from reloading in a
        // loop. Otherwise nothing is done here.
        final String errorUrl = getStringProperty("errorUrl", null);

        // If errorUrl is specified, then load it
        if (errorUrl != null && (errorUrl.startsWith("file://") || Config.isUrlWhiteListed(errorUrl)) && (!failingUrl.equals(errorUrl))) {

            // Load URL on UI thread
            final UclassActivity me = this;
            // Loading must happen on the UI thread, and the spinner is stopped first so it does
            // not stay over the error page.
            runOnUiThread(new Runnable() {
                public void run() {
                    me.spinnerStop();
                    me.loadUrl(errorUrl);

                }
            });
        }
    }
    public Interop getInterop() { 
        return interop;
    }
    
    /**
     * Exchanges an authorization code for a token with an authorization_code grant. Every outcome,
     * including a binary reply, becomes a message for mHandler so the follow-up runs on the UI
     * thread.
     */
    public void getTokenAsync(String authCode, String appSecret) {
        EpointAuthParameters requestParams = new EpointAuthParameters();
        requestParams.add(AUTH_PARAMS_CLIENT_ID, "YOUR_CLIENT_ID");
        requestParams.add(AUTH_PARAMS_CLIENT_SECRET, appSecret);
        requestParams.add(AUTH_PARAMS_GRANT_TYPE, "authorization_code");
        requestParams.add(AUTH_PARAMS_CODE, authCode);
        requestParams.add(AUTH_PARAMS_REDIRECT_URL, UclassConfig.EPOINT_AUTH_SERVER_URL + "default.html");
       
        AsyncAuthRunner.request(UclassConfig.EPOINT_AUTH_SERVER_URL + "oauth/Token", requestParams, "POST", new RequestListener() {
				
				@Override
				public void onIOException(IOException e) {
					mHandler.obtainMessage(MSG_FETCH_TOKEN_FAILED).sendToTarget();	
				}
				
				@Override
				public void onError(EpointRunException e) {
					mHandler.obtainMessage(MSG_FETCH_TOKEN_FAILED).sendToTarget();	
				}

				@Override
				public void onComplete(String response) {
					Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(response);
		    	    // A token is kept only if it parses and its session is valid; anything else
		    	    // counts as failure.
		    	    if (accessToken != null && accessToken.isSessionValid()) {
		    	    	mAccessToken = accessToken;
		    	        mHandler.obtainMessage(MSG_FETCH_TOKEN_SUCCESS).sendToTarget();
		    	    } else {
		    	        mHandler.obtainMessage(MSG_FETCH_TOKEN_FAILED).sendToTarget();
		    	    }					
				}

				@Override
				public void onComplete4binary(ByteArrayOutputStream responseOS) {
					mHandler.obtainMessage(MSG_FETCH_TOKEN_FAILED).sendToTarget();	
				}
			});                
    }
    
    /**
     * True only when an active network exists and is connected; no active network gives null and
     * so false.
     */
    private Boolean isOnline() {  
    	  ConnectivityManager cm =  
    	                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
    	        NetworkInfo ni = cm.getActiveNetworkInfo();  
    	        if (ni != null && ni.isConnected()) {  
    	            return true;  
    	        }  
    	  
    	        return false;  
    	    }
    /**
     * The dialog cannot be cancelled and swallows the search key, so OK, which finishes the
     * activity, is its only way out. It is kept in NetworkErroeDialog so onStop can dismiss it.
     */
    private void createAlertDialog(String string) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(string); 

    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    	          public void onClick(DialogInterface dialog, int whichButton) 
    	          {
    	                    
    	        	finish();
    	            }
    	        });

    	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			      return true;
			    } else {
			      return false;
			    }
			  }
			});

    	NetworkErroeDialog = builder.create();
    	NetworkErroeDialog.show();
    	NetworkErroeDialog.setCancelable(false);
	}
    /**
     * Handles the result of the authorize step: a code starts the token request, a cancel closes
     * the activity, and an error shows a dialog that also ends by closing it.
     */
    class getCodeAuthListener implements EpointAuthListener{
    	    	
    	    
    	    @Override
    	    public void onComplete(Bundle values) {
    	        // fetch authcode.
    	    	if (null == values) {
    	            Toast.makeText(UclassActivity.this,
    	                    "获取 Code 失败", Toast.LENGTH_SHORT).show();
    	            return;
    	        }

    	        String code = values.getString("code");
    	        if (TextUtils.isEmpty(code)) {
    	            Toast.makeText(UclassActivity.this, 
    	                    "获取 Code 失败", Toast.LENGTH_SHORT).show();
    	            return;
    	        }
    	        mCode = code;
    	        getTokenAsync(mCode, "YOUR_CLIENT_SECRET");

    	    }
    	    
    	    @Override
			public void onCancel() {
    	    finish();
			}
    	    
    	    @Override
    	    public void onWeiboException(EpointRunException e) {
    	    	 // The network check only decides which message is shown; both dialogs finish the
    	    	 // activity on OK.
    	    	 if(!isOnline())
    	    	 {
    	    		 createAlertDialog(NETWORK_ERROE);
    	    	 }
    	    	 else
    	    	 {
    	    	createAlertDialog("无法登录，原因是:\n"+e.getMessage());
    	    	 }
    	    }
    	    }   
}
