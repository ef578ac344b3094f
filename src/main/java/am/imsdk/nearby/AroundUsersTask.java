/*
 * Loads the next page of nearby users around the position already stored in IMPrivateAroundUsers
 * and appends them to that shared list. Step 1 sends an AroundUserLocation request with the stored
 * longitude, latitude and page number. It saves each returned user's coordinates and collects
 * their ids in userIds. Step 2 asks for the "cid" property of any collected id whose custom id is
 * empty, and re-runs itself after each reply until no such id is left. onDone merges the ids only
 * while the shared state is Paging and then sets ReachEnd or Normal; onFailed moves Paging back to
 * Normal.
 */
package am.imsdk.nearby;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command.around.AroundUserLocation;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.around.IMMyselfAround.State;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AroundUsersTask extends ActionBase {
	/**
	 * Ids from this page in server order, except the current user's own id, which is moved to
	 * index 0.
	 */
	private ArrayList<Long> userIds;
	/**
	 * Counts entries into step 2, so a reply that keeps some custom ids empty cannot loop forever.
	 */
	private int retryCount;

	@SuppressWarnings("unused")
	private int pageOffset;

	public AroundUsersTask() {
		userIds = new ArrayList<>();
		// One step per case in onStep: step 1 lists locations and step 2 resolves custom ids.
		stepCount = 2;
	}

	@Override
	public void check() {
		// 登录状态
		if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logined) {
			doneWithIMSDKError(); return;
		}
	}

	@Override
	public void onPrepare() {

	}

	@Override
	public void onStep(int step) {
		switch (step) {
		case 1:
			AroundUserLocation listCmd = new AroundUserLocation();
			// xPos carries longitude and yPos latitude, both from the centre that
			// LocationAroundTask saved on its last refresh.
			listCmd.xPos = IMPrivateAroundUsers.getInstance().mLongitude;
			listCmd.yPos = IMPrivateAroundUsers.getInstance().mLatitude;
			// The next page follows the full pages of 28 already listed.
			pageOffset = IMPrivateAroundUsers.getInstance().getCustomUserIDsList().size() / 28;
			// Example: with 56 ids already listed this asks for page 2, and with 30 for page 1,
			// because the division truncates.
			listCmd.page = pageOffset;
			listCmd.failureListener = new FailureListener() {
				@Override
				public void onCommonFailed(SendError sendError, long serial, JSONObject userInfo) {
					onRequestError(sendError); }
			};
			listCmd.recvEndListener = new ReceiveListener() {
				@Override
				public void onRecvEnd(JSONObject info) throws JSONException {
					handleUserLocations(info);
					// Step 2 only starts once the location list has been parsed into userIds.
					nextStep();
				}
			};
			listCmd.checkTimeout();
			break;
		case 2:
			// Entries 1 to 3 may send a request; the fourth entry ends the task with an SDK error.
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
					// A reply that arrives after the task has ended must not start step 2 again.
					if (isOver()) { return; }
					// Re-running step 2 builds a fresh request, so only ids whose custom id is
					// still empty are asked for again.
					scheduleStep(2);
				}
			};
			for (long uid : userIds) {
				String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
				if (customUserID.length() == 0) {
					userInfor.addUID(uid);
					needsUpdate = true;
				}
			}

			// When no id needs a custom id, including an empty page, the task finishes without a
			// second request.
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
		// Ids are merged only for a paging request; in any other state they are dropped.
		if (IMPrivateAroundUsers.getInstance().mState == State.Paging) {
			IMPrivateAroundUsers.getInstance().add(userIds); // 要包含自己？

			// A page shorter than 28 ids is the last one and sets ReachEnd, a full page sets Normal.
			// Example: 27 ids gives ReachEnd, 28 gives Normal.
			if (userIds.size() < 28) {
				IMPrivateAroundUsers.getInstance().mState = State.ReachEnd;
			} else {
				IMPrivateAroundUsers.getInstance().mState = State.Normal;
			}

			// Persists the merged list together with the new state.
			IMPrivateAroundUsers.getInstance().saveFile();
		}
	}

	@Override
	public void onFailed(String error) {
		if (IMPrivateAroundUsers.getInstance().mState == State.Paging) {
			IMPrivateAroundUsers.getInstance().mState = State.Normal;
		}
	}




	/**
	 * Reads the "userlocations" array, storing each xpos as longitude and each ypos as latitude on
	 * the cached user info. A uid of 0 ends the task with a server error and keeps the ids added
	 * before it. A missing key throws JSONException out through the receive listener.
	 */
	private void handleUserLocations(JSONObject info) throws JSONException {
		JSONArray arr = info.getJSONArray("userlocations");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject userValue = (JSONObject) arr.get(i);
			long uid = userValue.getLong("uid");
			if (uid == 0) {
				doneWithServerError();
				return;
			}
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
}
