/*
 * Toggles voice playback for one audio row of the team chat list. It shares selectedPosition and
 * playingAnimation with TeamChatAdapter so that one row at a time animates as playing. A click on
 * the selected row stops the player and rewinds its animation. A click on any other row selects
 * it, rewinds the previous row's animation and starts playback, and when playback completes both
 * shared fields are cleared.
 */
package imsdk.chat;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amimteam.IMTeamMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

final class AudioClickListener implements View.OnClickListener {
	private TeamChatAdapter adapter;
	private final AnimationDrawable animation;
	 private final IMTeamMsg msg;
	 private final int position;

	
	AudioClickListener(TeamChatAdapter teamChatAdapter, final int position,
			AnimationDrawable animDrawable, final IMTeamMsg msg) {
		this.adapter = teamChatAdapter;
		this.position = position;
		this.animation = animDrawable;
		this.msg = msg;

	}

	@Override
	public final void onClick(View v) {
		// Clicking the row that is already selected acts as a stop button.
		if (position == adapter.selectedPosition) {
			IMAudioPlayer.getInstance().stop();
			
			if (animation != null && animation.isRunning()) {
            	animation.stop();
            	animation.selectDrawable(0);
            	adapter.playingAnimation = null;
            }
			
			// -1 means no row is selected, so the next bind in bindContentView stops this row's
			// animation and rewinds it.
			adapter.selectedPosition = -1;
			return;
		}
		
		adapter.selectedPosition = position;
		animation.start();
		
		// The previous row's animation is rewound to its first frame so that row no longer looks
		// like it is playing.
		if (adapter.playingAnimation != null && adapter.playingAnimation.isRunning()) {
        	adapter.playingAnimation.stop();
        	adapter.playingAnimation.selectDrawable(0);
        }
		
		adapter.playingAnimation = null;
		adapter.playingAnimation = animation;

        IMAudioPlayer.getInstance().play(msg, 
                        new MediaPlayer.OnCompletionListener() {
                        	// Keeps the animation that started this playback, so completion stops
                        	// it even after another row has taken adapter.playingAnimation.
                        	private final AnimationDrawable startedAnimation = animation;

							@Override
							public final void onCompletion(MediaPlayer mp) {
                                startedAnimation.stop();
                                startedAnimation.selectDrawable(0);
                                adapter.playingAnimation = null;
                                adapter.selectedPosition = -1;
                            }
                        });
	}
}
