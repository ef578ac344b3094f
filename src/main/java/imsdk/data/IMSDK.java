package imsdk.data;

import am.imsdk.model.IMParamJudge;

public final class IMSDK {
		
	/**
	 * 功能：获取imsdk版本标识id
	 * @return 版本标识id
	 */
	public static int getVersionID() {
		// Must stay in step with getVersionNumber: 136 is "1.3.6" with the dots removed.
		return 136;
	}
	
	/**
	 * 功能：获取imsdk版本号
	 * @return 版本号
	 */
	public static String getVersionNumber() {
		return "1.3.6";
	}
	
	/**
	 * 功能：获取imsdk版本名字
	 * @return 版本名字
	 */
	public static String getVersionName() {
		return "群信息相关界面";
	}
	
	/**
	 * 功能：进度回调
	 */
	public interface OnActionProgressListener {
		/**
		 * 功能：操作成功时调用
		 */
		public void onSuccess();
		/**
		 * 功能：操作进度百分比
		 */
		public void onProgress(double ratio);
		/**
		 * 功能：操作失败时调用
		 */
		public void onFailure(String errorMessage);
	}
	
	/**
	 * 数据更新回调
	 */
	public interface OnDataChangedListener {
		/**
		 * 功能：数据有更新时回调
		 */
		public void onDataChanged();
	}
	
	/**
	 * 功能：获取上一次错误提示信息
	 * @return 上一次错误提示信息
	 */
	public static String getLastError() {
		// Gives the message left by the most recent failed parameter check in IMParamJudge, so
		// call it right after the failing call, before another check replaces it.
		return IMParamJudge.getLastError();
	}
}
