/*
 * Wraps one user's location as a handle that holds only a numeric user id. Each getter looks the
 * user up again in IMUsersMgr on every call, so the values follow the current user record rather
 * than a copy taken at construction.
 */
package imsdk.data;

import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

/**
 * 
 * <p>用户地理位置数据结构</p>
 */
public final class IMUserLocation {
	
	/**
	 * 用户唯一标识id。用来索引用户信息对象
	 */
	private long mUID;
	
	/**
	 * 功能：IMUserLocation构造函数 
	 */
	public IMUserLocation() {
		// The id is read from the static IMPrivateUserInfo.sCreatingLocationUID, which must be set
		// before construction; if it is 0 the error is logged and mUID keeps its default of 0.
		if (IMPrivateUserInfo.sCreatingLocationUID == 0) {
			DTLog.e("IMPrivateUserInfo.sCreatingLocationUID == 0");
			return;
		}
		
		mUID = IMPrivateUserInfo.sCreatingLocationUID;
	}

	/**
	 * 功能：获取用户唯一标识id
	 * @return 用户唯一标识id
	 */
	public final String getCustomUserID() {
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mUID);
		
		if (userInfo == null) {
			DTLog.e("userInfo == null");
			return "";
		}
		return userInfo.getCustomUserID();
	}
	
	/**
	 * 功能：获取用户地理位置纬度
	 * @return 地理位置纬度
	 */
	public final double getLatitude() {
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mUID);
		
		// A missing record makes this return 0, and getLongitude does the same, so a location of
		// 0,0 cannot be told apart from an unknown user.
		if (userInfo == null) {
			DTLog.e("userInfo == null");
			return 0;
		}
		return userInfo.mLatitude;
	}
	
	/**
	 * 功能：获取用户地理位置经度
	 * @return 地理位置经度
	 */
	public final double getLongitude() {
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mUID);
		
		if (userInfo == null) {
			DTLog.e("userInfo == null");
			return 0;
		}
		return userInfo.mLongitude;
	}
}
