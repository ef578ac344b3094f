/*
 * Placeholder user-message task: check() unconditionally ends it with an SDK error, and its step
 * handler is empty.
 */
package am.imsdk.d.msgtask;

import am.imsdk.action.ActionBase;
import am.imsdk.model.amim.IMUserMsg;

public final class IdleUserMsgTask extends ActionBase {
    private IMUserMsg userMsg;
    
    @Override
    public final void check() {
        doneWithIMSDKError();
    }

    @Override
    public final void onStep(int step) {
    }
}
