/*
 * Adapts the BzSDK host framework to MBSDK through a singleton that keeps a small login state
 * machine. initSDK(Activity, SDKParams) reads the keys, builds an MBSDKConfig whose callback turns
 * MBSDK result codes into BzSDK events, starts MBSDK.Ext.init, and registers activity hooks that
 * show and hide the float view. login and pay check state and network before delegating to MBSDK.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.bzsuper.sdk.ActivityCallbackAdapter;
import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.SDKTools;
import com.bzsuper.sdk.UserExtraData;
import com.garvator.magicbeansdk.MBSDK;
import com.garvator.magicbeansdk.callback.AccountStatusCallback;
import com.garvator.magicbeansdk.callback.InitStatusCallback;
import com.garvator.magicbeansdk.exception.MBSDKException;

import java.util.HashMap;

import org.json.JSONObject;

public class YaodianSDK {
	private static YaodianSDK instance;
    // 状态
    enum SDKState {
        StateDefault, // 初始状态
        StateIniting, // 初始化中；未初始化时在 login 调用时自动进行初始化操作。
        StateInited,
        StateLogin, // 正在登陆时，预留，防止多次点击登陆
        StateLogined // 登陆成功
    };
    private SDKState state = SDKState.StateDefault;
    private Activity context;
    private String modousdk_appKey;
    private String modousdk_gameId;
    
    public static YaodianSDK getInstance(){
		if (instance == null) {
			instance = new YaodianSDK();
		}
		return instance;
	}
    
    private YaodianSDK(){
    	
    }
    /**
     * context is set before parseSDKParams, because MBSDK.Ext.init and the float-view calls use
     * it.
     */
    public void initSDK(Activity context,SDKParams params){
    	this.context = context;
    	parseSDKParams(params);
    	initSDK();
    }
    
    /**
     * Only marks the state as initializing and registers activity hooks; it does not run MBSDK
     * initialization again.
     */
    public void initSDK(){
    	state = SDKState.StateIniting;
    	
    	BzSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter(){
    		@Override
			public void onStart() {
    			MBSDK.showFloatView(context);
    			super.onStart();
			}
    		
    		@Override
    		public void onStop() {
    			MBSDK.hideFloatView();
    			super.onStop();
    		}
    		
    		@Override
    		public void onBackPressed() {
    			
    		}
    		
    		@Override
    		public void onDestroy() {
    			
    		}
    	});
    }
    
    private void parseSDKParams(SDKParams params){
    	modousdk_appKey = params.getString("modousdk_appKey");
    	modousdk_gameId = params.getString("modousdk_gameId");
    	MBSDK.MBSDKConfig mbSDKConfig = new MBSDK.MBSDKConfig(BzSDK.getInstance().getApplication(), new AccountStatusCallback() {
			@Override
			public void onSuccess(int code, HashMap<String, String> params) {
				// MBSDK result codes: 20000 means login, 20001 logout or account switch, 20002
				// payment success (forwarded as 10) and 20003 ends the process.
				switch(code){
				case 20000:
					/**
					 * 登陆成功
					 * loginId 用户唯一标识 openid
					 */
					String loginId = params.get("login_openid");
					state = SDKState.StateLogined;
					MBSDK.showFloatView(context);
					JSONObject jsonObject = new JSONObject();
					try{
						jsonObject.put("loginId", loginId);
					}catch(Exception e){
						e.printStackTrace();
					}
					// The host receives {"loginId": <openid>}. A failed put still sends an empty
					// JSON object.
					BzSDK.getInstance().onLoginResult(jsonObject.toString());
					break;
				case 20001:
					// 切换账号、退出登陆
					state = SDKState.StateInited;
					BzSDK.getInstance().onLogout();
					break;
				case 20002:
					// 支付成功
					BzSDK.getInstance().onResult(10, "支付成功");
					break;
				case 20003:
					System.exit(0);
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onError(MBSDKException exception) {
				// MBSDK error codes, such as 10013 for configuration and 10014 for plugin init,
				// are forwarded unchanged.
				BzSDK.getInstance().onResult(exception.getCode(), exception.getMessage());
			}
		});
    	mbSDKConfig.gameId = modousdk_gameId;
    	mbSDKConfig.appkey = modousdk_appKey;
		MBSDK.Ext.init(context, mbSDKConfig, new InitStatusCallback() {
			@Override
			public void done() {
				BzSDK.getInstance().onResult(1, "init success");
				// Only this callback moves the state to StateInited, which login and isLogined
				// depend on.
				state = SDKState.StateInited;
			}
		});
	}
    
    
    public void login(){
    	// While the state is still StateDefault or StateIniting, this only re-registers the
    	// activity hooks; the login attempt then proceeds.
    	if(state.ordinal() < SDKState.StateInited.ordinal()){
    		initSDK();
    	}
    	if (!SDKTools.isNetworkAvailable(BzSDK.getInstance().getContext())) {
			BzSDK.getInstance().onResult(0, "The network now is unavailable");
			return;
		}
    	MBSDK.login();
    }
    public void switchLogin(){
    	MBSDK.logout();
    }
    
    public void logout(){
    	MBSDK.logout();
    }
    public void showUserCenter(){
    	
    }
    public void exit(){
    	
    	MBSDK.exit(context);
    }
    
	public void submitGameData(UserExtraData data){
	    try {
	    	// The server name is passed where MBSDK expects a server id.
	    	MBSDK.uploadGameRoleInfo(data.getRoleID(), data.getRoleName(), data.getServerName()
			,data.getRoleLevel());
		} catch (Exception e) {
		}
	}
    
	
	public void pay(PayParams data){
		//未登录时,提示未登录
		if(!isLogined()){
			BzSDK.getInstance().onResult(2, "The sdk is not logined.");
			return;
		}
		if (!SDKTools.isNetworkAvailable(BzSDK.getInstance().getContext())) {
			BzSDK.getInstance().onResult(0, "The network now is unavailable");
			return;
		}
		
		// An order id shorter than 23 characters, for example 22, shows a toast and no payment
		// starts.
		if("".equals(data.getOrderID()) || data.getOrderID().length() < 23){
			BzSDK.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "订单号异常,请稍候重试", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		// Role info is uploaded before each payment, and any failure is ignored.
		try {
			MBSDK.uploadGameRoleInfo(data.getRoleId(), data.getRoleName(), data.getServerName()
					,data.getRoleLevel()+"");
		} catch (Exception e) {
		}
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("pay_order_no", data.getOrderID());// 订单号
        params.put("pay_user_name", data.getRoleName()); // 角色名称
        // The game name comes from the application label of the current package.
        params.put("pay_game", getCurrentApplicationName(context)); // 游戏名称
        params.put("pay_zone", data.getServerName());// 游戏区组名称
        params.put("pay_pro", data.getProductName());// 商品名称
        params.put("pay_money", data.getPrice()+"");// 商品价格
        // 开始支付
        MBSDK.pay(params);
	}
	private String getCurrentApplicationName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getApplicationContext()
					.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		return (String) packageManager
				.getApplicationLabel(applicationInfo);
	}
	
	public boolean isLogined(){
		// Only StateLogined counts as logged in; StateLogin, a login still in progress, does not.
		return state.ordinal() >= SDKState.StateLogined.ordinal();
	}
}
