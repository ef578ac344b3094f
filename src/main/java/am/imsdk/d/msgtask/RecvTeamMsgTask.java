/*
 * Turns a received team-message JSON into an IMTeamMsg. check() validates the input and reads the
 * sender uid, step 1 passes that uid to verifyCid, and step 2 builds the message through
 * IMTeamMsgsMgr and checks its sender ID.
 */
package am.imsdk.d.msgtask;

import am.imsdk.action.ActionBase;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecvTeamMsgTask extends ActionBase {
	// in
    public JSONObject msgJson;
    
    // out
    public IMTeamMsg teamMsg;
    
	private long fromUid;
	
	public RecvTeamMsgTask() {
		stepCount = 2;
	}

	@Override
	public final void check() {
		if (msgJson == null) {
			doneWithIMSDKError();
			return;
		}
		
		// The output field must start empty, so a task whose teamMsg is already set is rejected.
		if (teamMsg != null) {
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
		
		// A missing "fromuid" key has already failed in the catch above; an explicit uid of 0 is
		// rejected here.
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
            teamMsg = IMTeamMsgsMgr.getInstance().getRecvTeamMsg(msgJson);
            // If the manager returns no message, the task ends normally rather than with an error,
            // and teamMsg stays null.
            if (teamMsg == null) {
                done();
                return;
            }
            
            if (! IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
                doneWithIMSDKError();
                return;
            }
			done();
			break;
		}
	}

	@Override
	public final void onDone() {
		
	}
}
