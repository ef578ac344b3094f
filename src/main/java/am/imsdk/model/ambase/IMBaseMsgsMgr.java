/*
 * Holds three raw maps for unsent, sent and received messages and records the signed-in user's UID
 * when constructed.
 */
package am.imsdk.model.ambase;

import am.imsdk.model.IMPrivateMyself;

import java.util.HashMap;

public class IMBaseMsgsMgr {

	protected HashMap mMapBaseMsgsUnsent = new HashMap();
	protected HashMap mMapBaseMsgsSent = new HashMap();
	protected HashMap mMapBaseMsgsRecv = new HashMap();
	public long mUID;
	public IMBaseMsgsMgr() {
		super();
		mUID = IMPrivateMyself.getInstance().getUID();
	}

}
