/*
 * Rebuilds the nearby-users list from the device's current location, replacing
 * IMPrivateAroundUsers' contents with the first page. check() needs login, an application context
 * and a LocationManager, and it marks the shared state Updating. Step 1 picks a provider, reads
 * its cached fix and registers for updates; either the first update or a delayed callback removes
 * the listener and advances. Step 2 falls back through cached fixes and asks for page 0 around the
 * fix; step 3 resolves empty custom ids with capped retries. onDone clears and refills the list,
 * saves the fix as the centre for later pages and sets the state to Normal.
 */
package am.imsdk.nearby;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import app.context.AppContext;
import am.imsdk.action.ActionBase;
import am.imsdk.command.around.AroundUserLocation;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.around.IMMyselfAround.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class LocationAroundTask extends ActionBase {
	private ArrayList<Long> userIds;
	private int retryCount;
	/**
	 * Set in check() and used by every step, so check() must succeed before onStep runs.
	 */
	private LocationManager locationManager;
	/**
	 * Best fix so far: set from the cached fix in step 1 and overwritten by a live update. It is
	 * used for the request and again in onDone.
	 */
	private Location location;

	public LocationAroundTask() {
		userIds = new ArrayList<>();
		// Three steps: find a fix, list nearby users, resolve custom ids.
		stepCount = 3;
	}

	@Override
	public void check() {
		// 登录状态
		if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logined) {
			doneWithIMSDKError(); return;
		}

		if (AppContext.getContext() == null) {
			doneWithIMSDKError(); return;
		}
		locationManager = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			doneWithIMSDKError(); return;
		}

		// Set before any step runs; onDone sets it back to Normal.
		IMPrivateAroundUsers.getInstance().mState = State.Updating;
	}

	@Override
	public void onPrepare() {

	}

	@Override
	public void onStep(int step) {
		switch (step) {
		case 1: {
			Criteria criteria = getCriteria();
			// Passing true limits the choice to enabled providers.
			String provider = locationManager.getBestProvider(criteria, true);

			if (provider == null) {
				List<String> providers = locationManager.getAllProviders();
				// GPS is picked only when the GPS setting is on and the device lists a GPS
				// provider. Otherwise network is preferred, and failing that the first listed
				// provider.
				if (!isGpsEnabled(AppContext.getContext()) || !providers.contains(LocationManager.GPS_PROVIDER)) {
					if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
						provider = LocationManager.NETWORK_PROVIDER;
					} else if (providers != null && providers.size() > 0) {
						provider = providers.get(0);
					}
				} else {
					provider = LocationManager.GPS_PROVIDER;
				}
			}

			DTLog.d("provider=" + provider);
			// The cached fix is read at once, so step 2 still has a value if no live update comes.
			location = locationManager.getLastKnownLocation(provider);
			
			// Define a listener that responds to location updates
			final LocationListener listener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					DTLog.d("onStatusChanged");
				}

				@Override
				public void onProviderEnabled(String provider) {
					DTLog.d("onProviderEnabled");
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					DTLog.d("onProviderDisabled"); 
				}
				
				@Override
				public void onLocationChanged(Location location) {
					DTLog.d("onLocationChanged");
					// Only one fix is wanted, so the listener unregisters itself on its first
					// update.
					locationManager.removeUpdates(this);
					LocationAroundTask.this.location = location;
					// The step check lets only one of this update and the delayed callback advance
					// the task.
					if (getCurrentStep() == 1) {
						nextStep();
					}
				}
			};
			
			// Register the listener with the Location Manager to receive location updates
			if ( ! provider.equals(LocationManager.NETWORK_PROVIDER)) {
				// Other providers are asked for updates at least 2000 ms apart and network at 3000
				// ms, each with no minimum distance.
				locationManager.requestLocationUpdates(provider, 2000, 0, listener);
			} else {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, listener);
			}

			// Fallback: if no update has moved the task on by then, it drops the listener and
			// continues with whatever fix step 1 cached.
			AppContext.postDelayed(10, new Runnable() { // 用于获取新的位置信息
				@Override
				public void run() {
					if (getCurrentStep() == 1) {
						locationManager.removeUpdates(listener);
						nextStep();
					}
				}
			});

			break;
		}
		case 2: {
			DTLog.d("Step2");
			// Falls back in turn to cached GPS, network and passive fixes and then to the enabled
			// providers, stopping at the first non-null one found in that list.
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				Location loc;
				List<String> providers = locationManager.getProviders(true);
				for (String provider : providers) {
					loc = locationManager.getLastKnownLocation(provider);
					if (loc == null) {
						continue;
					}

					if (location == null || (loc.getAccuracy() < location.getAccuracy())) {
						location = loc;
						break;
					}
				}
			}

			if (location == null) {
				// With no fix from any source the task fails here and no request is sent.
				fail("无法获取经纬度信息");
				return;
			}

			AroundUserLocation listCmd = new AroundUserLocation();
			listCmd.xPos = location.getLongitude();
			listCmd.yPos = location.getLatitude();
			// A refresh always starts at page 0; AroundUsersTask asks for later pages around the
			// centre saved in onDone.
			listCmd.page = 0;
			listCmd.failureListener = new FailureListener() {
				@Override
				public void onCommonFailed(SendError sendError, long serial, JSONObject userInfo) {
					onRequestError(sendError); }
			};
			listCmd.recvEndListener = new ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject info) throws JSONException {
					handleUserLocations(info);
					nextStep();
				}
			};
			listCmd.checkTimeout();
			break;
		}
		case 3:
			// Same cap as the paging task: the fourth entry ends the task with an SDK error.
			retryCount ++;
			if (retryCount > 3) { // 限制一下？
				doneWithIMSDKError(); break;
			}

			boolean needsUpdate = false;
			UserInfoRequest userInfor = new UserInfoRequest();
			userInfor.addProperty("cid");
			userInfor.failureListener = new FailureListener() {
				@Override
				public void onCommonFailed(SendError sendError, long serial, JSONObject userInfo) {
					onRequestError(sendError);
				}
			};
			userInfor.recvEndListener = new ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject info) {
					if (isOver()) { return; }
					// Re-running step 3 rebuilds the request, so only ids still missing a custom
					// id are asked for again.
					scheduleStep(3);
				}
			};
			for (long uid : userIds) {
				// Zero ids are logged and skipped, never sent in the request.
				if (uid == 0) {
					DTLog.e("uid == 0");
					continue;
				}

				String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
				if (customUserID.length() == 0) {
					userInfor.addUID(uid);
					needsUpdate = true;
				}
			}

			if (needsUpdate) {
				userInfor.checkTimeout();
			} else {
				this.done();
			}
			break;
		}
	}

	@Override
	public void onDone() {
		// The old list is dropped so the shared list holds only this refresh's ids, with the
		// user's own id first if it was returned.
		IMPrivateAroundUsers.getInstance().clear();

		for (long tmpId : userIds) {
			IMPrivateAroundUsers.getInstance().add(tmpId); // 要包含自己？
		}

		// The next pages are asked for around the position of this refresh.
		IMPrivateAroundUsers.getInstance().mLongitude = location.getLongitude();
		IMPrivateAroundUsers.getInstance().mLatitude = location.getLatitude();
		IMPrivateAroundUsers.getInstance().mState = State.Normal;
		IMPrivateAroundUsers.getInstance().saveFile();
	}

	@Override
	public void onFailed(String error) {

	}


	private void handleUserLocations(JSONObject info) throws JSONException {
		// A second batch is refused: if ids were already collected, the task ends with an SDK
		// error instead of appending them again.
		if (userIds.size() != 0) {
			doneWithIMSDKError();
			return;
		}

		JSONArray arr = info.getJSONArray("userlocations");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject userValue = (JSONObject) arr.get(i);
			long uid = userValue.getLong("uid");
			if (uid == 0) {
				doneWithServerError();
				return;
			}
			// Each user's cached info gets xpos as longitude and ypos as latitude. A uid of 0 ends
			// the task with a server error.
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
			userInfo.mLongitude = userValue.getDouble("xpos");
			userInfo.mLatitude = userValue.getDouble("ypos");
			userInfo.saveFile();

			if (uid == IMPrivateMyself.getInstance().getUID()) {
				userIds.add(0, uid); // 自己总是排在第一位
			} else {
				userIds.add(uid);
			}
		}
	}

	/**
	 * Asks for fine accuracy at high power and allows cost, with no altitude, bearing or speed. It
	 * is used only to choose the provider in step 1.
	 */
	private static Criteria getCriteria() {
		// Coarse代表低耗电，低粒度；Fine代表高耗电，高粒度。
		Criteria ret = new Criteria();
		ret.setAccuracy(Criteria.ACCURACY_FINE);
		ret.setAltitudeRequired(false);
		ret.setCostAllowed(true);
		ret.setPowerRequirement(Criteria.POWER_HIGH);
		ret.setBearingRequired(false);
		ret.setSpeedRequired(false);
		return ret;
	}

	/**
	 * 检测GPS是否打开
	 */
	private static boolean isGpsEnabled(Context ctx) {
		// Reads the GPS entry of the secure location settings through the context's
		// ContentResolver.
		return Settings.Secure.isLocationProviderEnabled(ctx.getContentResolver(), LocationManager.GPS_PROVIDER);
	}
}
