/*
 * Gives read access to customer-service contacts through CustomerServiceFacade. isInitialized and
 * setOnInitializedListener report readiness, getList and getCustomerServiceInfo read what the
 * facade already holds, and request fetches a list for an area flag with a network timeout.
 * IMCustomerServiceInfo is a read-only wrapper over one IMPrivateCSInfo record.
 */
package imsdk.data.customerservice;

import am.imsdk.facade.CustomerServiceFacade;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * 
 * <p>IMSDK客户服务类</p>
 */
public final class IMSDKCustomerService {
	
	/**
	 * 功能：判断客服单例是否开始使用
	 * @return 客服单例是否开始使用
	 */
	public static boolean isInitialized() {
		return CustomerServiceFacade.isInitialized();
	}
	
	/**
	 * 功能：客服单例开始使用回调监听器
	 * @param listener 监听器
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener) {
		CustomerServiceFacade.setOnInitializedListener(listener);
	}
	
	/**
	 * 功能：获取IMSDK可用客服列表
	 * @return IMSDK可用客服列表
	 */
	public static ArrayList getList() {
		return CustomerServiceFacade.getCustomerServiceList();
	}
	
	/**
	 * 功能：获取可用客服信息
	 * @param customUserID 客服用户ID
	 * @return 返回可用客服信息
	 */
	public static IMCustomerServiceInfo getCustomerServiceInfo(final String customUserID) {
		return CustomerServiceFacade.getCustomerServiceInfo(customUserID);
	}
	
	/**
	 * 功能：获取客服列表
	 * @param areaFlag 地区标识
	 * @param timeoutSeconds 网络超时时长，单位为秒
	 * @param onActionResultListener 获取IMCustomerServiceInfo列表回调
	 * @return 本次请求的请求key
	 */
	public static long request(String areaFlag, final long timeoutSeconds, final IMMyself.OnActionResultListener onActionResultListener) {
		// The returned key identifies this request; the list itself is delivered later through
		// onActionResultListener.
		return CustomerServiceFacade.fetchCustomerServiceInfo(areaFlag, timeoutSeconds, onActionResultListener);
	}

	/**
	 * im客服基础信息对象
	 *
	 */
	public static final class IMCustomerServiceInfo {
		/**
		 * The wrapped record, fixed at construction; it may be null, and every getter checks that
		 * first.
		 */
		private IMPrivateCSInfo mPrivateCSInfo;

		public IMCustomerServiceInfo() {
			// The record comes from IMPrivateCSInfo.getCreatingCSInfo() rather than from a
			// parameter, so whoever builds this object must set that value first; if it is null
			// the object stays empty.
			mPrivateCSInfo = IMPrivateCSInfo.getCreatingCSInfo();

			if (mPrivateCSInfo == null) {
				DTLog.e("mPrivateCSInfo == null");
				return;
			}
		}

		/**
		 * 功能：获取客服用户ID
		 * @return 客服用户ID
		 */
		public final String getID() {
			// Each getter returns "" both when no record is wrapped and when the field is empty,
			// logging which case occurred, so an empty result covers both.
			if (mPrivateCSInfo == null) {
				DTLog.e("mPrivateCSInfo == null");
				return "";
			}
			if (mPrivateCSInfo.getCustomUserID().length() == 0) {
				DTLog.e("mPrivateCSInfo.getCustomUserID().length() == 0");
				return "";
			}
			return mPrivateCSInfo.getCustomUserID();
		}
		/**
		 * 功能：获取用户昵称
		 * @return 用户昵称
		 */
		public final String getNickName() {
			if (mPrivateCSInfo == null) {
				DTLog.e("mPrivateCSInfo == null");
				return "";
			}
			if (mPrivateCSInfo.getNickName().length() == 0) {
				DTLog.e("mPrivateCSInfo.getNickName().length() == 0");
				return "";
			}
			return mPrivateCSInfo.getNickName();
		}
		/**
		 * 功能：获取用户邮箱
		 * @return 用户邮箱
		 */
		public final String getEmail() {
			if (mPrivateCSInfo == null) {
				DTLog.e("mPrivateCSInfo == null");
				return "";
			}
			if (mPrivateCSInfo.getEmail().length() == 0) {
				DTLog.e("mPrivateCSInfo.getEmail().length() == 0");
				return "";
			}
			return mPrivateCSInfo.getEmail();
		}
	}
}
