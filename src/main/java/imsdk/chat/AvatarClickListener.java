/*
 * Forwards a click on a message avatar to the adapter's headPhotoListener with the sender's custom
 * user ID, and does nothing when no listener is set.
 */
package imsdk.chat;

import am.imsdk.model.amimteam.IMTeamMsg;

import android.view.View;

final class AvatarClickListener implements View.OnClickListener{
	
	private final IMTeamMsg msg;
	private TeamChatAdapter adapter;

	AvatarClickListener(TeamChatAdapter teamChatAdapter, final IMTeamMsg msg) {
		this.adapter = teamChatAdapter;
		this.msg = msg;
	}

	@Override
	public final void onClick(View v) {
		if (adapter.headPhotoListener != null)
			adapter.headPhotoListener.onClick(v, msg.mFromCustomUserID);
	}
}
