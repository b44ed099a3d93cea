/*
 * Watches outgoing calls while disguise mode is on. When the dialed number is "##" followed by at
 * least six characters that match a vault, it cancels the call and launches MainActivity with that
 * secret. onReceive first stores the broadcast context in a static field, because the listener in
 * lookupSecret and endCall both read it from there. The lookup goes through the shared
 * CacheManager cache, and the listener it registers copies vault key/value changes into a
 * SharedPreferences file opened in private mode.
 */
package com.galtevex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import app.res.styleable.AppPrefs;
import app.image.CacheManager;
import app.image.Constants;
import app.vault.SecureVault;
import app.vault.VaultListener;

import com.galtevex.android.ThisApplication;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.media.storage.SecureSpaceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * While the app is disguised (dial launch goes with the disguise setting), dialing "##" plus a
 * known secret opens MainActivity instead of placing the call.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

	public static final Uri callLogUri = Uri.parse("content://call_log");
	public static final Uri callsUri = Uri.parse("content://call_log/calls");

	/**
	 * Holds the full dialed number, prefix included, after a secret dial has been intercepted.
	 */
	public static String pendingNumber;
	// Context of the last received broadcast, used for system services and preferences.
	public static Context context;

	public static Context getContext() {
		return context;
	}

	public final String lookupSecret(String number) {
		try {
			CacheManager.getInstance();
			SecureVault cache = CacheManager.getCache().findVault(number, true);
			if (cache == null)
				return null;
			// The value from addListener is returned as is, and onReceive treats any non-null
			// result as a matching secret.
			return cache.addListener(new VaultListener() {
				@Override
				public void onVaultChanged(String key, String value) {
					SharedPreferences settings = OutgoingCallReceiver.getContext().getSharedPreferences("UShTYEfCFeLNKLrLJrkMd0XfbSwTv0hub5xMnKd6CN0", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(key, value);
					editor.apply();
				}
			});
		} catch (SecureSpaceException e) {
			// A storage failure counts as an unknown secret, so the call goes ahead normally.
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		if (!AppPrefs.getInstance(ThisApplication.getInstance()).isDisguiseEnabled())
			return;

		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
			// getResultData is the number as left by earlier receivers of the ordered broadcast.
			// It serves as a fallback when the raw extra lacks the prefix.
			String oldNumber = getResultData();
			String secret = null;
			// A dialed number starting with "##" carries the secret after the prefix.
			if (number.startsWith("##")) {
				secret = number.substring(2);
			} else if (oldNumber != null && oldNumber.startsWith("##")) {
				secret = oldNumber.substring(2);
			}
			// Example: dialing "##123456" gives the secret "123456", whose length is 6, so it is
			// looked up. "##12345" is too short, and that call proceeds.
			if (secret != null && secret.length() >= 6) {
				if (lookupSecret(secret) != null) {
					// Clearing the result data and aborting the ordered broadcast keep the dialed
					// call from being placed. endCall then hangs up any call that is already
					// active.
					setResultData(null);
					abortBroadcast();
					endCall();
					openMainActivity(context, secret);
					this.pendingNumber = number;
				}
			}

		}
	}




	public void endCall(){
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			// Reaches the getITelephony method by reflection. Any reflection failure is only
			// printed, and the call is left as it is.
			Class c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object telephonyService = m.invoke(telephonyManager);
			c = Class.forName(telephonyService.getClass().getName());
			m = c.getDeclaredMethod("endCall");
			m.setAccessible(true);
			m.invoke(telephonyService);
		}catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}


	public static void openMainActivity(Context context, String hashCipherKey) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// set flag, not remove all other activity!!!
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.cipherKey, hashCipherKey);
		context.startActivity(intent);
	}


}
