/*
 * Replaces the locally stored friends list and blacklist with the server's copies. Step 1 requests
 * both lists at once. Each reply fills its own UID list, and whichever reply arrives second moves
 * the task on to step 2. Step 2 collects UIDs that have no known customUserID and asks the server
 * for their cid property, repeating until all of them resolve. onDone() then merges back friends
 * that were added locally during the sync and saves each list whose setUIDList call returns true.
 */
package am.imsdk.relation;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.action.ActionBase;
import am.imsdk.command2.AddFriendOrBlacklistCmd;
import am.imsdk.command2.GetFriendOrBlacklistCmd;
import am.imsdk.c.request.UserInfoRequest;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncRelationsTask extends ActionBase {

	/**
	 * The friends reply sets friendsFetched only when the blacklist reply has not yet arrived, and
	 * the blacklist reply reads it to learn whether it is the second reply; blacklistFetched works
	 * the same way with the roles swapped.
	 */
	private boolean friendsFetched = false;
	private boolean blacklistFetched = false;
	private ArrayList<Long> friendUIDs = new ArrayList<Long>();
	private ArrayList<Long> blacklistUIDs = new ArrayList<Long>();
	/**
	 * The local friends list when the lists were asked for; a friend added after that (a friendship
	 * built by an agree that arrives during login) is newer than the server's reply.
	 */
	private ArrayList<Long> friendsAsked = new ArrayList<Long>();

	@Override
	public final void check() {
		if(IMPrivateMyself.getInstance().isLogined() == false){
			doneWithNetworkError();
		}
	}

	@Override
	public final void onDone() {
		// 保留同步期间新加的好友
		for (Object uid : IMPrivateFriendsMgr.getInstance().getUIDList()) {
			// A local UID is kept only if it was absent when step 1 asked and the server did not
			// return it. Example: asked [5], server [5, 7] and local now [5, 9] give [5, 7, 9]; a
			// 5 that the server had dropped would not be kept.
			if (!friendsAsked.contains(uid) && !friendUIDs.contains(uid)) {
				friendUIDs.add((Long) uid);
			}
		}

		// 写入文件
		if (IMPrivateFriendsMgr.getInstance().setUIDList(friendUIDs)) {
			// Each list is saved separately, according to its own setUIDList result.
			IMPrivateFriendsMgr.getInstance().saveFile();
		}

		if (IMPrivateBlacklistMgr.getInstance().setUIDList(blacklistUIDs)) {
			IMPrivateBlacklistMgr.getInstance().saveFile();
		}
	}

	@Override
	public final void onStep(final int step) {
		switch (step) {
		// 从服务器获取数据
		case 1:
			// 获取好友列表
			friendsAsked.addAll(IMPrivateFriendsMgr.getInstance().getUIDList());
			// The friendsAsked snapshot is taken before this request is sent, so any friend added
			// while the request is in flight counts as new in onDone().
			GetFriendOrBlacklistCmd getFriendList = new GetFriendOrBlacklistCmd();
			getFriendList.failureListener = new FailureListener() {

				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
				}
			};

			getFriendList.recvEndListener = new ReceiveListener() {

				@Override
				public final void onRecvEnd(JSONObject jsonObject) throws JSONException {
					// A non-empty list means a friends reply was already handled; the task ends
					// with an SDK error instead of appending a second copy.
					if (friendUIDs.size() != 0) {
						doneWithIMSDKError();
						return;
					}
					// 处理列表返回
					JSONArray jsonArray = jsonObject.getJSONArray("uidlist");
					for (int i = 0; i < jsonArray.length(); i++) {
						friendUIDs.add(jsonArray.getLong(i));
					}

					// 执行下一步
					if (blacklistFetched) {
						// The blacklist already arrived, so this reply is the second one and
						// starts step 2.
						nextStep();
					} else {
						friendsFetched = true;
					}
				}
			};

			getFriendList.listType = AddFriendOrBlacklistCmd.ListType.Friends;
			getFriendList.checkTimeout();

			// 获取黑名单列表
			GetFriendOrBlacklistCmd getBlacklist = new GetFriendOrBlacklistCmd();
			getBlacklist.failureListener = new FailureListener() {

				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
				}
			};

			getBlacklist.recvEndListener = new ReceiveListener() {

				@Override
				public final void onRecvEnd(JSONObject jsonObject) throws JSONException {
					if (blacklistUIDs.size() != 0) {
						doneWithIMSDKError();
						return;
					}
					// 处理列表返回
					JSONArray jsonArray = jsonObject.getJSONArray("uidlist");
					for (int i = 0; i < jsonArray.length(); i++) {
						blacklistUIDs.add(jsonArray.getLong(i));
					}

					// 执行下一步
					if (friendsFetched) {
						nextStep();
					} else {
						blacklistFetched = true;
					}
				}
			};

			getBlacklist.listType = AddFriendOrBlacklistCmd.ListType.BlackList;
			getBlacklist.checkTimeout();

			break;
		case 2:
			UserInfoRequest cmd = new UserInfoRequest();
			boolean needsUpdate = false;

			for (Long uid : friendUIDs) {
				long uid2 = uid;
				// A 0 UID in either server list ends the whole task with an SDK error.
				if(uid2 == 0){
					doneWithIMSDKError();
					return;
				}
				String customUserID = IMUsersMgr.getInstance().getCustomUserID(
						uid2);
				if (customUserID.length() == 0) {
					needsUpdate = true;
					cmd.addUID(uid2);
				}
			}

			// The blacklist is scanned only when every friend resolved. One request therefore
			// carries either missing friend UIDs or missing blacklist UIDs, never both, and the
			// next run of step 2 picks up the blacklist.
			if (needsUpdate == false) {
				for (Long uid : blacklistUIDs) {
					long uid2 = uid;
					if(uid2 == 0){
						doneWithIMSDKError();
						return;
					}
					String customUserID = IMUsersMgr.getInstance()
							.getCustomUserID(uid2);
					if (customUserID.length() == 0) {
						needsUpdate = true;
						cmd.addUID(uid2);
					}
				}
			}

			// Apart from the error exits, this is the only place step 2 ends the task.
			if (needsUpdate == false) {
				done();
				return;
			}

			// Only the cid property is requested for the collected UIDs.
			cmd.addProperty("cid");
			cmd.failureListener = new FailureListener() {
				@Override
				public final void onCommonFailed(SendError error,
						long commonErrorCode, JSONObject jsonObject) {
					onRequestError(error);
				}
			};
			cmd.recvEndListener = new ReceiveListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonObject) {
					// Step 2 runs again after the fetch, re-checking both lists until every UID
					// resolves and done() is called.
					scheduleStep(2);
				}
			};
			cmd.checkTimeout();
			break;
		}
	}
}
