/*
 * Device helpers that check the active network, Bluetooth LE support at different API floors and
 * the Bluetooth MAC address, and that open battery-saving settings. AbrirAhorroBateria starts the
 * system battery saver settings activity, except on Huawei devices, where it calls ifHuaweiAlert.
 * ifHuaweiAlert checks a SharedPreferences flag and uses isCallable to confirm the protected-apps
 * activity resolves. It then launches that activity through an am shell command, whose --user
 * argument comes from getUserSerial by reflection.
 */
package com.galrozo.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Utils {

	/**
	 * Looks only at the active network, whereas ClienteHttp.VerificaConexion scans the first two
	 * networks in the list.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		// ACCESS_NETWORK_STATE Permission must be enabled
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(ctx.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are
		// connected
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * The three checks differ only in their API floor: this one needs API 21, bluetoothLE needs
	 * API 18, and equipoconbluetoothLE has no version check.
	 */
	public static boolean bluetoothLECompleto(Activity activity) {
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean bluetoothLE(Activity activity) {
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
    public static boolean equipoconbluetoothLE(Activity activity){
    	return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
	public static String getMac(BluetoothAdapter bAdapter, Context context) {
		String mac;
		// Below API 21 the adapter reports the address. From API 21 the secure setting is read
		// instead, and the adapter is used only if that read throws. A null from getString is
		// returned as it is.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mac = bAdapter.getAddress();
		} else {
			try {
				mac = Settings.Secure.getString(context.getContentResolver(),
						"bluetooth_address");
			} catch (Exception ex) {
				 Log.e("Utils", "getMacAPI23", ex);
				mac = bAdapter.getAddress();
			}
		}
		return mac; 
    }
 
    /**
     * Returns true whenever no exception was thrown, including on Huawei when ifHuaweiAlert does
     * nothing. Returns false if starting the settings activity fails.
     */
    public static boolean AbrirAhorroBateria(Activity activity){
    	boolean bTerminado = false;
    	try {
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))
                ifHuaweiAlert(activity);
            else {
                Intent battSaverIntent = new Intent();
                battSaverIntent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$BatterySaverSettingsActivity"));
                activity.startActivityForResult(battSaverIntent, 0);
            }
            bTerminado = true;
        } catch (Exception e) {
            // si no se puede abrir la configuración se devuelve false
        }
        return bTerminado;
    }
    private static void ifHuaweiAlert(Activity activity) {
        final String SKIP_PROTECTED_APPS_MESSAGE = "skipProtectedAppsMessage";

        SharedPreferences pref = activity.getSharedPreferences("ProtectedApps",
                Context.MODE_PRIVATE);
        // Once this flag is true, later calls skip the Huawei path entirely.
        boolean skipMessage = pref.getBoolean(SKIP_PROTECTED_APPS_MESSAGE, false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = pref.edit();
            final Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            // When the activity resolves, it is launched but the flag is not set, so every call
            // opens it again. When it does not resolve, the flag is saved so that later calls stop
            // checking.
            if (isCallable(intent,activity)) {
                huaweiProtectedApps(activity);
            } else {
                editor.putBoolean(SKIP_PROTECTED_APPS_MESSAGE, true);
                // apply writes the preference asynchronously.
                editor.apply();
               
            }
        }
    }
    /**
     * True when at least one activity matches the intent with the default category. The intent is
     * used only for this check; the launch goes through the shell command.
     */
    private static boolean isCallable(Intent intent,Activity activity) {
        List<ResolveInfo> list =  activity.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    private static void huaweiProtectedApps(Activity activity) {
        try {
            // The process is started but not waited on, and its result is not read.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // If getUserSerial returns "", the command ends in " --user " with no value.
                cmd += " --user " + getUserSerial(activity);
            }
            Runtime.getRuntime().exec(cmd);
          } catch (IOException ignored) {
        }
    }
    /**
     * Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection. Because
     * myUserHandle is static, the target passed to invoke is ignored. Returns "" when the service
     * is missing or any of the caught reflection errors occurs.
     */
    private static String getUserSerial(Activity activity) {
       
        Object userManager = activity.getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",          myUserHandle.getClass());
            long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
                return String.valueOf(userSerial);
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }

        return "";
    }
}
