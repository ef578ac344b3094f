/*
 * Turns a received one-to-one message JSON into an IMUserMsg. check() requires msgJson, an empty
 * userMsg and a non-zero "fromuid"; step 1 passes that uid to verifyCid, and step 2 builds userMsg
 * through IMUserMsgsMgr and checks its sender ID.
 */
package am.imsdk.d.msgtask;

import am.imsdk.action.ActionBase;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecvUserMsgTask extends ActionBase {
	// in
    public JSONObject msgJson;
    
    // out
    public IMUserMsg userMsg;
    
	private long fromUid;
	
	public RecvUserMsgTask() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		if (msgJson == null) {
			doneWithIMSDKError();
			return;
		}
		
		if (userMsg != null) {
			doneWithIMSDKError();
			return;
		}
		
		try {
			fromUid = msgJson.getLong("fromuid");
		} catch (JSONException e) {
			e.printStackTrace();
			doneWithIMSDKError();
			return;
		}
		
		if (fromUid == 0) {
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public final void onStep(int step) {
		switch (step) {
		case 1:
			verifyCid(fromUid);
			break;
			
		case 2:
            userMsg = IMUserMsgsMgr.getInstance().getRecvUserMsg(this.msgJson);
            // Unlike the team receive task, a null result here counts as an SDK error.
            if (userMsg == null) {
                doneWithIMSDKError();
                return;
            }
            
            // The parsed message must carry a legal sender custom user ID, or the task fails.
            if (! IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
                doneWithIMSDKError();
                return;
            }
			done();
			break;
		}
	}
}
