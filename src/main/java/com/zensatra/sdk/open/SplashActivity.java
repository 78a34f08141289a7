/*
 * Runs the launch screen before the game starts. On create it goes full-screen, starts analytics,
 * the OAID helper and the cache, then either shows a privacy web dialog on first run or goes
 * straight to the permission check. The privacy dialog's answers set the "firstrun" flag and then
 * continue to checkPermission or call exit(). checkPermission asks for phone and storage
 * permissions. It ends in splashEnd, which runs preInit and then the subclass's gotoGame, unless
 * mandatory mode blocks on a dialog until every permission is granted.
 */
package com.zensatra.sdk.open;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zensatra.common.permissions.XXPermissions;
import com.zensatra.common.utils.CacheHelper;
import com.zensatra.common.utils.DeviceUtil;
import com.zensatra.common.utils.InflaterUtils;
import com.zensatra.sdk.classes.ToastClass;
import com.zensatra.sdk.core.DialogListener;
import com.zensatra.sdk.core.JZAPI;
import com.zensatra.sdk.helper.OAIDSDKHelper;
import com.zensatra.sdk.manager.AnalyticsManager;
import com.zensatra.sdk.widget.CenterWebViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SplashActivity extends Activity {
	public static final String TAG = "SplashActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AnalyticsManager.getInstance(this); // 统计
		//检查OAID SDK 是否加载完毕，没有则预加载
		if(!OAIDSDKHelper.isLibraryLoaded()){
			OAIDSDKHelper.preLoad(this);
		}
		CacheHelper.getInstance().init(this);
		// "firstrun" reads as true when it was never written, so a fresh install always gets the
		// privacy dialog.
		SharedPreferences sp = getSharedPreferences("jzgame", Context.MODE_PRIVATE);
		AnalyticsManager.SplashOnCreate(this, null);
		boolean isFirstRun = sp.getBoolean("firstrun", true);
		if (isFirstRun) {
			final SharedPreferences.Editor editor = sp.edit();
			String privacyUrl = JZAPI.API_PRIVACY;
			// In non-mandatory mode the URL becomes API_PRIVACY + "?privacy_ver=1"; in mandatory
			// mode it is used as is.
			if (!JZYXApplication.getApplication().isMandatory()) {
				privacyUrl += "?privacy_ver=1";
			}
			Log.d(TAG,privacyUrl);
			// newInstance already shows the dialog, so the listener is attached after it is on
			// screen.
			privacyDialog = CenterWebViewDialog.newInstance(this, privacyUrl, ToastClass.getInstance(this), CenterWebViewDialog.WEB_TYPE_INITDLG, CenterWebViewDialog.DIALOG_TYPE2);
            privacyDialog.setListener(new DialogListener(){
                @Override
                public void onSuccess(String msg){
                    switch (msg) {
                        case "true":
                            // 重新进
                            editor.putBoolean("firstrun", true);
                            editor.commit();
                            break;
                        case "false":
                            // 不再询问
                            editor.putBoolean("firstrun", false);
                            editor.commit();
                            break;
                        case "2":
                            // 同意
                            editor.putBoolean("firstrun", false);
                            editor.commit();
                            privacyDialog.dismiss();
                            // Stored before the permission check, which may reach preInit() at once.
                            CacheHelper.getInstance().setPopupDate("getAndroidId", "true");
                            checkPermission();
                            break;
                        case "1":
                            // 不同意
                            exit();
                            // In mandatory mode exit() ends the process first, so this record is
                            // written only in non-mandatory mode, after the permission check has
                            // already started.
                            CacheHelper.getInstance().setPopupDate("getAndroidId", "false");
                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onFail(String msg){
                    // Failure and cancel follow the same path as declining.
                    exit();
                }
                @Override
                public void onCancel(String msg){
                    exit();
                }
            });

		} else {
			checkPermission();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsManager.SplashResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsManager.SplashPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1024 re-runs the check; any other result is ignored here.
		if (requestCode == 1024) {
			checkPermission();
		}
	}

	/**
	 * All three are requested together, and the grant callback reports isAll only when every one
	 * of them is granted.
	 */
	private String[] permissions = new String[] {
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};

	private AlertDialog permissionDialog;

	private CenterWebViewDialog privacyDialog;

	/**
	 * In non-mandatory mode, once "getPermission" is "true", missing permissions no longer prompt
	 * and the splash simply ends. The value defaults to "false", so the first launch always asks.
	 */
	private void checkPermission() {
		if (!JZYXSDK.hasPermission(this, permissions)) {
			if (!JZYXApplication.getApplication().isMandatory() && TextUtils.equals("true", CacheHelper.getInstance().getPopupDate("getPermission", "false"))) {
				splashEnd();
				return;
			}
			JZYXSDK.getPermission(this, permissions, new IPermissionListener() {
				@Override
				public void hasPermission(List<String> granted, boolean isAll) {
					if (isAll) {
						splashEnd();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					} else {
						showPermissionDialog(granted);
					}
					// Both grant outcomes and the denial below record "getPermission" as "true",
					// which is what stops later prompts in non-mandatory mode.
					CacheHelper.getInstance().setPopupDate("getPermission", "true");
				}

				@Override
				public void noPermission(List<String> denied, boolean quick) {

					showPermissionDialog(denied);
					CacheHelper.getInstance().setPopupDate("getPermission", "true");
				}
			});
		} else {
			splashEnd();
		}
	}


	/**
	 * Only mandatory mode blocks on a dialog; otherwise missing permissions still lead to
	 * splashEnd.
	 */
	private void showPermissionDialog(final List<String> denied) {
		if (JZYXApplication.getApplication().isMandatory()) {
			// The dialog is built once and then reused; its message follows the current denied list.
			if (null == permissionDialog) {
				permissionDialog = new AlertDialog.Builder(this).setTitle("授权提醒").setCancelable(false)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
								// Returning true for the back key consumes it, so together with
								// setCancelable(false) the dialog can be left only through its
								// button.
								return i == KeyEvent.KEYCODE_BACK;
							}
						})
						.setMessage(getPermissionHint(this, denied))
						.setPositiveButton("前往授权", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								// This list is the one captured when the dialog was first built,
								// while the message is refreshed on each call below.
								XXPermissions.startPermissionActivity(SplashActivity.this, denied);
							}
						}).create();
			}
			permissionDialog.setMessage(getPermissionHint(this, denied));
			// This guard stops a second show() while the dialog is still on screen from an earlier
			// denial.
			if (!permissionDialog.isShowing()) {
				permissionDialog.show();
			}
		} else {
			splashEnd();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (null != permissionDialog) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}
		super.onDestroy();
	}

	//设置请求权限弹框提示语
	protected String getPermissionHint(Context context, List<String> deniedPermissionList) {
		String text = "获取权限失败，请手动授予权限";
		if (null == deniedPermissionList || deniedPermissionList.isEmpty()) {
			return text;
		}
		List<String> desArr = new ArrayList<>();
		for (String permission : deniedPermissionList) {
			switch (permission) {
				// There is no break here, so this case falls into the READ case, whose contains
				// check stops a second storage label.
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					if (!desArr.contains("存储权限")) {
						desArr.add("存储权限");
					}
				case Manifest.permission.READ_EXTERNAL_STORAGE:
					if (!desArr.contains("存储权限")) {
						desArr.add("存储权限");
					}
					break;
				case Manifest.permission.READ_PHONE_STATE:
					if (!desArr.contains("电话权限")) {
						desArr.add("电话权限");
					}
				default:
					break;
			}
		}

		if (!desArr.isEmpty()) {
			StringBuilder desString = new StringBuilder();
			for (String des : desArr) {
				if (desString.length() == 0) {
					desString.append(des);
				} else {
					desString.append("、").append(des);
				}
			}
			desString.append(" ");
			text = context.getString(InflaterUtils.getIdByName(this, "string", "common_permission"), desString.toString());
		}
		return text;
	}

	/**
	 * splashEnd calls this only after preInit has run.
	 */
	public abstract void gotoGame();

	/**
	 * The first four calls discard their results. Only androidid and imei are passed to the
	 * analytics pre-init.
	 */
	private void preInit() {
		CacheHelper.getInstance().getPhoneModel();
		DeviceUtil.getOperator(this);
		CacheHelper.getInstance().getSysOs();
		CacheHelper.getInstance().getScreenSize();

		Map<String, Object> amap = new HashMap<String, Object>();
		amap.put("androidid", CacheHelper.getInstance().getAndroidid());
		amap.put("imei", CacheHelper.getInstance().getImei());
		AnalyticsManager.PreInit(this, amap);
	}

	/**
	 * In non-mandatory mode declining or closing the privacy page still continues to the
	 * permission check.
	 */
	private void exit() {
		if (JZYXApplication.getApplication().isMandatory()) {
			System.exit(0);
		} else {
			privacyDialog.dismiss();
			checkPermission();
		}
	}

	private void splashEnd() {
		preInit();
		// 跳转到游戏
		gotoGame();
	}
}
