package am.imsdk.facade;

import am.a.a.socket.Packet.FailureListener;
import am.a.a.socket.Packet.ReceiveListener;
import am.a.a.socket.Packet.SendError;
import am.imsdk.c.request.SetUserInfoRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class CustomUserInfoFacade {
	private static String lastError = "";
	private static IMMyself.OnInitializedListener initializedListener;
	static {
		DTNotificationCenter.getInstance().addObserver(
				"CustomUserInfoInitialized", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
			}
		});
	}
	
	public static boolean isCustomUserInfoInitialized() {
		return IMPrivateMyself.getInstance()
				.getCustomUserInfoInitedInFact();
	}
	
	public static void setOnInitializedListener(
			IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}
	
	public static String getCustomUserInfo() {
		if (!IMPrivateMyself.getInstance().getCustomUserInfoInitedInFact()) {
			lastError = "CustomUserInfo Module Not Initialized Yet.";
			return "";
		}
		String customUserID = IMMyself.getCustomUserID();
		return IMSDKCustomUserInfo.get(customUserID);
	}
	
	public static long setCustomUserInfo(
			String exInfo, final IMMyself.OnActionListener listener) {
		final long operationID = System.currentTimeMillis() / 1000;
		
		if (!IMParamJudge.isCustomUserInfoLegal(exInfo)) {
			if (listener != null) {
				listener.onFailure(IMParamJudge.getLastError());
			}
			return operationID;
		}
		
		SetUserInfoRequest setReq = new SetUserInfoRequest();
		setReq.exInfo = exInfo;
		setReq.failureListener = new FailureListener() {
			@Override
			public final void onCommonFailed(
					SendError errCode, long rspCode, JSONObject rspContent) {
				if (listener != null) {
					listener.onFailure(rspContent == null ?
							("errorCode:" + rspCode) : rspContent.toString());
				}
			}
		};
		setReq.recvEndListener = new ReceiveListener() {
			@Override
			public final void onRecvEnd(JSONObject rspContent) {
				if (listener != null) {
					listener.onSuccess();
				}
			}
		};
		setReq.checkTimeout();
		return operationID;
	}
	
	public static String getLastError() {
		return lastError;
	}
}
