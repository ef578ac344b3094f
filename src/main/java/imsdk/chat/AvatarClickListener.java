package imsdk.chat;

import am.imsdk.model.amimteam.IMTeamMsg;

import android.view.View;

/**
 * Passes the sender's user id to the adapter's avatar listener; a click does nothing if no
 * listener is set.
 */
final class AvatarClickListener implements View.OnClickListener{
	
	private final IMTeamMsg msg;
	private TeamChatAdapter outer;

	AvatarClickListener(TeamChatAdapter teamChatAdapter, final IMTeamMsg msg) {
		this.outer = teamChatAdapter;
		this.msg = msg;
	}

	@Override
	public final void onClick(View v) {
		if (outer.headPhotoListener != null)
			outer.headPhotoListener.onClick(v, msg.mFromCustomUserID);
	}
}
