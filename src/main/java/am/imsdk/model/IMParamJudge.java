/*
 * Checks caller-supplied strings and IDs before the SDK uses them. Each static check returns false
 * at the first rule that fails and stores a Chinese message in one shared static field, which
 * getLastError reads. The rules run in a fixed order: null, then type, then empty, then pattern or
 * length. A successful check never clears that field, so callers should read it only right after a
 * false result.
 */
package am.imsdk.model;

import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

public final class IMParamJudge {
	
	/**
	 * Holds the message from the most recent failed check or setLastError call. A successful check
	 * leaves it unchanged.
	 */
	private static String sLastError;
	
	/**
	 * 获得相关的出错文字信息
	 * 
	 * @return 最后一次校验失败的错误文字
	 */
	public static String getLastError(){
		// Returns null until some check fails or setLastError is called. Afterwards it may still
		// return the message from an earlier failure.
		return sLastError;
	}
	/**
	 * 设置最后的错误信息
	 * 
	 * @param error 错误信息
	 */
	public static void setLastError(String error)
	{
		// Lets other code store its own message in the same field that the checks write, so
		// getLastError returns it too.
		sLastError = error;
	}

	/**
	 * 判断 customUserID 是否合法
	 * @param customUserID
	 * @return customUserID 是否合法
	 */
	public static boolean isCustomUserIDLegal(String customUserID){
		
		if(null==customUserID){
			sLastError = "customUserID不能为null";
			return false;
		}
		
		if(false==(customUserID instanceof String)){
			sLastError = "customUserID不是String类型";
			return false;
		}
		
		if(customUserID.length()==0){
			sLastError = "customUserID不能为空字符串";
			return false;
		}
		
		if(customUserID.contains(" ")){
			sLastError = "customUserID不得包含空格";
			return false;
		}

		// The exact string "#CustomerService" is accepted before the pattern check, because '#' is
		// outside the allowed set. For example, "#CustomerService1" still reaches the pattern and
		// fails.
		if (customUserID.equals("#CustomerService")){
			return true;
		}

		// The pattern allows ASCII letters, digits, underscore, '@' and '.'. The anchors and '+'
		// require the whole string to match.
		if(!customUserID.matches("^[a-zA-Z0-9_@.]+$")){
			sLastError = "customUserID只能由字母、数字、下划线或@符组成";
			return false;
		}
		
		// The length cap runs after the pattern check. A 40-character alphanumeric ID therefore
		// passes the pattern and fails here.
		if(customUserID.length()>32){
			sLastError = "customUserID长度不得超过32";
			return false;
		}
		
		return true;
	}


	/**
	 * 判断 customerServiceID 是否合法
	 * @param customerServiceID
	 * @return customerServiceID 是否合法
	 */
	public static boolean isCustomerServiceIDLegal(String customerServiceID){

		if(null==customerServiceID){
			sLastError = "customerServiceID不能为null";
			return false;
		}

		if(false==(customerServiceID instanceof String)){
			sLastError = "customerServiceID不是String类型";
			return false;
		}

		if(customerServiceID.length()==0){
			sLastError = "customerServiceID不能为空字符串";
			return false;
		}

		if(customerServiceID.contains(" ")){
			sLastError = "customerServiceID不得包含空格";
			return false;
		}

		if(!customerServiceID.matches("^[a-zA-Z0-9_@.]+$")){
			sLastError = "customerServiceID只能由字母、数字、下划线或@符组成";
			return false;
		}

		if(customerServiceID.length()>32){
			sLastError = "customerServiceID长度不得超过32";
			return false;
		}

		return true;
	}

	
	/**
	 * 判断 customUserInfo 是否合法
	 * @param customUserInfo
	 * @return customUserInfo 是否合法
	 */
	public static boolean isCustomUserInfoLegal(String customUserInfo){
		
		// This method has no separate null check. A null argument fails the instanceof test and
		// returns false with the type message.
		if(false==(customUserInfo instanceof String)){
			sLastError = "customUserInfo不是String类型";
			return false;
		}
		
		if(customUserInfo.length()>40){
			sLastError = "customUserInfo长度不得超过40";
			return false;
		}
		
		return true;
	}
	
	/**
	 * 判断 password 是否合法
	 * @param password
	 * @return password 是否合法
	 */
	public static boolean isPasswordLegal(String password){
		if(null==password){
			sLastError = "password不能为null";
			return false;
		}
		
		if(false==(password instanceof String)){
			sLastError = "password不是String类型";
			return false;
		}
		
		// The length limit is tested before emptiness, so valid passwords are 1 to 32 characters.
		// The order only decides which message is stored.
		if(password.length()>32){
			sLastError = "password长度不得超过32";
			return false;
		}
		
		if(password.length()==0){
			sLastError = "password不能为空字符串";
			return false;
		}
		
		return true;
	}
	
	public static boolean isIMTextLegal(String text) {
		if( null==text){
			sLastError = "text不能为null";
			return false;
		}
		if(false==(text instanceof String)){
			sLastError = "text不是String类型";
			return false;
		}
		if(0==text.length()){
			sLastError = "text不能为空字符串";
			return false;
		}
		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as two toward the 50000 limit.
		if(text.length()>50000){
			sLastError = "text内容太长";
			return false;
		}
		
		return true;
	}
	
	public static boolean isFriendRequestTextLegal(String text) {
		if( null==text){
			sLastError = "text不能为null";
			return false;
		}
		if(false==(text instanceof String)){
			sLastError = "text不是String类型";
			return false;
		}
		// There is no emptiness check here, so an empty string is accepted. Only lengths over 32
		// are rejected.
		if(text.length()>32){
			sLastError = "text内容长度不能超过32";
			return false;
		}
		
		return true;
	}
	
	public static boolean isRejectReasonLegal(String reason) {
		
		if( null==reason){
			DTLog.e("reason == null");
			return false;
		}
		if(false==(reason instanceof String)){
			sLastError = "reason不是String类型";
			return false;
		}
		
		if(reason.length()>32){
			sLastError = "reason内容长度不能超过32";
			return false;
		}
		
		return true;
	}
	
	public static boolean isAppKeyLegal(String appKey){
		
		if( null==appKey){
			sLastError = "appKey不能为null";
			return false;
		}
		
		if(false==(appKey instanceof String)){
			sLastError = "appKey不是String类型";
			return false;
		}
		
		if(0==appKey.length()){
			sLastError = "appKey不能为空字符串";
			return false;
		}
		
		// An accepted key is exactly 24 ASCII letters or digits. The wrong-length case and the
		// bad-character case store the same message.
		if (appKey.length()!=24) {
			sLastError = "非法appKey";
			return false;
		}
		
		if(!appKey.matches("^[a-zA-Z0-9]+$")){
			sLastError = "非法appKey";
			return false;
		}
		
		return true;	
	}
	
	public static boolean isFileIDLegal(String fileID){
		
		if( null==fileID){
			sLastError = "fileID不能为null";
			return false;
		}
		
		if(false==(fileID instanceof String)){
			sLastError = "fileID不是String类型";
			return false;
		}
		
		// Together with the empty check below, accepted file IDs are 1 to 60 characters. No
		// character rule is applied.
		if(fileID.length()>60){
			sLastError = "fileID长度不得超过60";
			return false;
		}

		if(0==fileID.length()){
			sLastError = "fileID不能为空字符串";
			return false;
		}
		
		return true;	
	}
	
	public static boolean isGroupIDLegal(String groupID)
	{
		if( null==groupID){
			sLastError = "groupID不能为null";
			return false;
		}
		if(false==(groupID instanceof String)){
			sLastError = "groupID不是String类型";
			return false;
		}
		if(0 == groupID.length()){
			sLastError = "groupID不能为空字符串";
			return false;
		}
		
		if(groupID.length() > 64){
			sLastError = "非法groupID";
			return false;
		}
		
		// Any ID longer than 12 characters is rejected here, so accepted group IDs are 1 to 12
		// characters before conversion.
		if (groupID.length() > 12){
			sLastError = "非法groupID";
			return false;
		}
		
		long groupid;
		// The ID must also yield a value above zero through DTTool.getUnsecretLongValue. Zero, a
		// negative result or a non-hex ID is rejected.
		try {
			groupid = DTTool.getUnsecretLongValue(groupID);
		} catch (NumberFormatException e) {
			sLastError = "非法groupID";
			return false;
		}
		if (groupid <= 0){
			sLastError = "非法groupID";
			return false;
		}
		
		return true;
	}
	
	public static boolean isGroupNameLegal(String groupName)
	{
		if( null==groupName){
			sLastError = "groupName不能为null";
			return false;
		}
		if(false==(groupName instanceof String)){
			sLastError = "groupName不是String类型";
			return false;
		}
		if (0 == groupName.length()){
			sLastError = "groupName不能为空字符串";
			return false;
		}
		// Accepted group names are 1 to 32 characters, and any characters are allowed.
		if (groupName.length() > 32){
			sLastError = "groupName长度不能超过32";
			return false;
		}
		return true;
	}
	
	public static boolean isTeamIDLegal(long teamID)
	{
		// Only zero is rejected. Negative team IDs pass this check.
		if (teamID == 0){
			sLastError = "teamID不能为零";
			return false;
		}
		return true;
	}
}
