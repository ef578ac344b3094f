/*
 * Gives access to a cached list of nearby users. update and nextPage hand the fetch to
 * LegacyAroundUsersHelper. The read methods go to the IMPrivateAroundUsers singleton, whose id
 * list and mState they share, so they see whatever the last fetch left in that cache.
 */
package imsdk.data.around;

import am.imsdk.facade.LegacyAroundUsersHelper;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

/**
 * 
 * <p>获取自己所在位置附近用户类</p>
 * 
 */
public final class IMMyselfAround {
	/**
	 * 功能：获取缓存的状态
	 * @return 返回缓存的状态
	 */
	public static State getState() {
		return IMPrivateAroundUsers.getInstance().mState;
	}

	/**
	 * 功能：拉取最新的附近用户
	 * @param onAroundActionListener 拉取是否成功回调
	 */
	public static void update(final OnAroundActionListener onAroundActionListener) {
		LegacyAroundUsersHelper.refreshAroundUsers(onAroundActionListener);
	}
	
	/**
	 * 功能：翻页获取更多的附近用户
	 * @param onAroundActionListener 拉取是否成功回调
	 */
	public static void nextPage(final OnAroundActionListener onAroundActionListener) {
		LegacyAroundUsersHelper.loadMoreAroundUsers(onAroundActionListener);
	}
	
	/**
	 * 功能：获取缓存的所有的附近用户
	 * @return 返回所有缓存的附近用户的用户ID列表
	 */
	public static ArrayList getAllUsers() {
		return IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
	}
	
	/**
	 * 功能：获取缓存的所有的附近用户个数
	 * @return  返回缓存的所有的附近用户个数
	 */
	public static int getUsersCount() {
		// Reads the list afresh on each call instead of keeping a count of its own.
		return IMPrivateAroundUsers.getInstance().getCustomUserIDsList().size();
	}
	
	/**
	 * 功能：获取第index个附近用户
	 * @param index 第index个用户，合法取值范围是[0,getUsersCount())，如果index取值不合法则返回空""
	 */
	public static String getUser(final int index) {
		ArrayList aroundUsersCustomUserIDs
						= IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
		// Bounds check: with 3 cached ids, index 2 returns the third id as a string, while index 3
		// or -1 returns "" instead of throwing.
		if (index >= 0 && index < aroundUsersCustomUserIDs.size()) {
			return String.valueOf(aroundUsersCustomUserIDs.get(index));
		} else {
			return "";
		}
	}
	
	/**
	 * 功能：获取缓存的所有的附近用户所在地理位置
	 * @return 返回所有缓存的附近用户的地理位置列表。数据源自getAllUsers()
	 */
	public static ArrayList getAllUserLocations() {
		ArrayList aroundUsersCustomUserIDs
						= IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
		ArrayList aroundLocations = new ArrayList();
		
		// Ids with no user record in IMUsersMgr are logged and skipped. The result can then be
		// shorter than getUsersCount, and its positions need not match getUser indexes.
		for (Object obj : aroundUsersCustomUserIDs) {
			IMPrivateUserInfo userInfo = IMUsersMgr
							.getInstance().getUserInfo((String) obj);
			if (userInfo == null) {
				DTLog.e("userInfo == null");
				continue;
			}
			aroundLocations.add(userInfo.getUserLocation());
		}
		
		return aroundLocations;
	}
	
	/**
	 * 功能：调用IMMyselfAround.update与IMMyselfAround.nextPage回调
	 *
	 */
	public interface OnAroundActionListener {
		/**
		 * 功能：操作成功时回调
		 * @param customUserIDs 客户自定义用户id列表
		 */
		void onSuccess(final ArrayList customUserIDs);
		
		/**
		 * 功能：操作失败时回调
		 */
		void onFailure(String errorMessage);
	}
	
	/** 缓存状态值 */
	public enum State {
		/** 普通状态 */
		Normal(0),
		/** 拉取最新附近用户数据中 */
		Updating(1),
		/** 翻页拉取更多附近用户数据中 */
		Paging(1<<1),
		/** 已经拉完所有的附近用户数据 */
		ReachEnd((1<<1)+1);
		
		/**
		 * Each state carries an int code; ReachEnd is (1<<1)+1 = 3, the same number as the
		 * Updating and Paging codes added together.
		 */
		private final int value;
		
		private State(int value) {
			this.value = value;
		}
		
		public final int getValue() {
			return value;
		}
	}
}
