package am.store.json;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * What the SIS address request says about the device's network: the kind of network and the
 * mobile operator.
 */
public final class NetInfoProvider {

	/**
	 * @return the active network's type, with its subtype when it has one (e.g. "MOBILE:LTE",
	 *         "WIFI"); "" when there is none. Never null.
	 */
	public static String getNetworkInfo(Context context) {
		if (context == null) {
			return "";
		}
		// getSystemService can return null, so every step falls back to "" rather than throwing.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return "";
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null type name also gives "", so the result is never null.
		if (ni == null || ni.getTypeName() == null) {
			return "";
		}
		String subtypeName = ni.getSubtypeName();
		// An empty subtype gives the type alone, with no trailing ":".
		if (subtypeName == null || subtypeName.length() == 0) {
			return ni.getTypeName();
		}
		return ni.getTypeName() + ":" + subtypeName;
	}

	/**
	 * @return the network operator's MCC+MNC (e.g. "46001"); null or "" when unknown
	 */
	public static String getOperatorCode(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// This gives null, while getNetworkOperator can give "", so callers check for both.
			return null;
		}
		return tm.getNetworkOperator();
	}
}
