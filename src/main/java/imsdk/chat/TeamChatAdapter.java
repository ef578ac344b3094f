/*
 * Shows one group's team chat history in a list in reverse index order, so position 0 binds the
 * history entry at index count - 1. getView reuses or inflates a row and checks the message in the
 * row above to decide whether to show a time stamp. It also watches the send status of messages
 * still being sent, then hands the row to bindMessage. bindMessage picks the left side for
 * received messages or the right side for sent ones, and calls bindContentView for text, photo or
 * audio content and bindUploadProgress for photo status. Audio playback state, selectedPosition
 * and playingAnimation, is shared with AudioClickListener, and each bind resets the views it
 * touches because rows are recycled.
 */
package imsdk.chat;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chatview.ChatView.OnChatViewTouchListener;
import imsdk.emoticon.EmoticonSpanner;
import imsdk.storage.ResourceUtil;
import imsdk.storage.TimeFormatUtil;
import imsdk.storage.ViewHolderUtil;
import imsdk.widget.RoundedImageView2;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class TeamChatAdapter extends ChatImageAdapter {

	/**
	 * Read on every call rather than copied, so getCount and every position mapping follow its
	 * current count.
	 */
	private IMTeamChatMsgHistory chatHistory;
	private String groupId;
	
	public TeamChatAdapter(Context context, EmoticonSpanner emoticonSpanner,
			ArrayList<Integer> items, final boolean userNameVisible,
			final boolean userMainPhotoVisible, int userMainPhotoCornerRadius, OnChatViewTouchListener touchListener, final String groupId) {
		super(context, emoticonSpanner, items, userNameVisible, userMainPhotoVisible, userMainPhotoCornerRadius, touchListener);
		loadHistory(groupId);
	}
	
	/**
	 * Swaps in another group's history but does not refresh the list by itself.
	 */
	public final void loadHistory(String groupId) {
		this.groupId = groupId;
		this.chatHistory = IMTeamMsgHistoriesMgr.getInstance()
				.getTeamChatMsgHistoryByGroupID(this.groupId);
	}
	
	@Override
	public final Object getItem(int position) {
		// Reverses the index: with 5 messages, position 0 reads index 4 and position 4 reads index
		// 0.
		return this.chatHistory.getTeamMsg(chatHistory.getCount() - 1 - position);
	}

	@Override
	public final long getItemId(int position) {
		// The position serves as the ID, so an ID points at a different message once the history
		// count changes.
		return position;
	}

	@Override
	public final int getCount() {
		return this.chatHistory.getCount();
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// items.get(0) 为条目布局
		if (convertView == null) {
			// items.get(0) is the row layout; it is inflated without a parent view.
			convertView = inflater.inflate(items.get(0), null);
		}

		if (convertView != null) {
			
			// The previous message is the one in the row above, at index count - position. For
			// position 0 that index equals count, so prevMsg is null. With 5 messages, position 2
			// reads index 2 and compares it with index 3.
			final IMTeamMsg currentMsg = this.chatHistory.getTeamMsg(chatHistory.getCount() - 1 - position);
			//当前信息时间
            IMTeamMsg prevMsg = (this.chatHistory.getCount() - position) >= this.chatHistory.getCount()?
            				null:this.chatHistory.getTeamMsg(this.chatHistory.getCount() - position);

            if (prevMsg != null)
            {
            	// Each time prefers the server send time and falls back to the client send time
            	// when the server time is 0. If the current message or either group chat message
            	// is missing, showMsgTime keeps whatever value it held before.
            	if (currentMsg != null && currentMsg.getGroupChatMessage() != null
            			&& prevMsg.getGroupChatMessage() != null)
                {
    	            long prevTime = prevMsg.getGroupChatMessage().getServerSendTime()==0 
    	            	? prevMsg.getGroupChatMessage().getClientSendTime()
    	            	: prevMsg.getGroupChatMessage().getServerSendTime();

    	            long msgTime = currentMsg.getGroupChatMessage().getServerSendTime()==0
    	            	? currentMsg.getGroupChatMessage().getClientSendTime()
    	            	: currentMsg.getGroupChatMessage().getServerSendTime();

    	            // 与上一条消息相隔超过120才显示时间
    	            if (prevTime == 0
    	                    || msgTime == 0
    	                    || (msgTime <= (prevTime + 120)))
    	            {
    	                // The time is hidden when either time is 0 or the gap is at most 120
    	                // units: with prevTime 1000, msgTime 1120 hides it and 1121 shows it.
    	                currentMsg.showMsgTime =false;
    	            }
    	            else
    	            {
    	                currentMsg.showMsgTime = true;
    	            }
                }
            	
            }
            else
            {
            	// The top row, position 0, has no row above it, so it always shows its time.
            	currentMsg.showMsgTime = true;
            }
            
            // Sent messages still sending get the shown rows re-bound when their send status
            // changes; the old observers for that key are removed first, so one change refreshes the
            // list once, and the settled status ends the observing.
            if (!currentMsg.mIsRecv && currentMsg.mStatus == 1) {
            	// Status 1 is the value for which bindContentView shows the resend holder of a
            	// sent message.
            	DTNotificationCenter.getInstance().removeObservers(currentMsg.getSendStatusChangedNotificationKey());
				// The observer holds currentMsg itself, so it keeps the right notification key
				// even after this row is bound to another message.
				DTNotificationCenter.getInstance().addObserver(currentMsg.getSendStatusChangedNotificationKey(), new Observer(){

					@Override
					public void update(Observable observable, Object data) {
						DTNotificationCenter.getInstance().removeObservers(currentMsg.getSendStatusChangedNotificationKey());
						// This row may have been recycled for another message since, so the list
						// binds each shown row to its own message again.
						notifyDataSetChanged();
					}
				});
			}
			
			// Binding runs after showMsgTime is set, because bindMessage reads it to decide on the
			// time view.
			bindMessage(position, convertView, currentMsg);
		}
		else
		{
            Log.e("im", "convertView == null");
            convertView = null;
		}

		return convertView;
	}
	
	private void bindMessage(int position, View convertView, IMTeamMsg currentMsg) {
		// 获取view里面的组件信息
		TextView 	mTime_s		= (TextView) 			ViewHolderUtil.get(convertView, items.get(1));
		TextView 	systemText_s	= (TextView) 			ViewHolderUtil.get(convertView, items.get(2));
		
		ImageView 	lAvatar_s	= (ImageView)			ViewHolderUtil.get(convertView, items.get(3));
		ImageView 	lResend_s	= (ImageView) 			ViewHolderUtil.get(convertView, items.get(4));
		TextView 	lNick_s		= (TextView) 			ViewHolderUtil.get(convertView, items.get(5));
		TextView 	lContent_s	= (TextView) 			ViewHolderUtil.get(convertView, items.get(6));
		View	 	lPhotoH_s   =                ViewHolderUtil.get(convertView, items.get(7));
		TextView 	lText_s		= (TextView) 			ViewHolderUtil.get(convertView, items.get(8));
		View     	lPhotoBg_s	=       		  		ViewHolderUtil.get(convertView, items.get(9));
		ImageView 	lPhoto_s	= (ImageView)			ViewHolderUtil.get(convertView, items.get(10)); //加载图片
		
		ImageView 	rAvatar_s	= (ImageView)			ViewHolderUtil.get(convertView, items.get(11));
		ImageView 	rResend_s	= (ImageView) 			ViewHolderUtil.get(convertView, items.get(12));
		TextView 	rNick_s		= (TextView) 			ViewHolderUtil.get(convertView, items.get(13));
		TextView 	rContent_s	= (TextView) 			ViewHolderUtil.get(convertView, items.get(14));
		View     	rPhotoH_s   =            			ViewHolderUtil.get(convertView, items.get(15));
		TextView 	rText_s		= (TextView) 			ViewHolderUtil.get(convertView, items.get(16));
		View     	rPhotoBg_s	=       		  		ViewHolderUtil.get(convertView, items.get(17));
		ImageView 	rPhoto_s	= (ImageView) 			ViewHolderUtil.get(convertView, items.get(18));
		
		View 		lContainer_s =                  	ViewHolderUtil.get(convertView, items.get(20));
		View 		rContainer_s =                  	ViewHolderUtil.get(convertView, items.get(21));
		// Time and system text start hidden so a recycled row does not keep them from its previous
		// message.
		systemText_s.setVisibility(View.GONE);
		mTime_s.setVisibility(View.GONE);
		
		// System messages show only the system text and return before the time stamp code, so they
		// never show a time.
		if(currentMsg.mTeamMsgType  == IMTeamMsg.TeamMsgType.System) {
			lContainer_s.setVisibility(View.GONE);
			rContainer_s.setVisibility(View.GONE);
			systemText_s.setText(currentMsg.mContent);
			systemText_s.setVisibility(View.VISIBLE);
			return;
		}
		int uploadStatus = currentMsg.mStatus; // 状态

		
		TextView nickNameView;
		ImageView avatarView;

		// Received messages use the left container and sent ones the right; the chosen side's
		// views go to bindContentView and are used again below for the nickname and avatar.
		if (currentMsg.mIsRecv) {
			rContainer_s.setVisibility(View.GONE);
			lContainer_s.setVisibility(View.VISIBLE);
			nickNameView = lNick_s;
			avatarView = lAvatar_s;
			bindContentView(position, lContent_s, lPhotoH_s, lPhoto_s, lText_s, lPhotoBg_s,
					lResend_s, currentMsg, uploadStatus, convertView);
		} else {
			lContainer_s.setVisibility(View.GONE);
			rContainer_s.setVisibility(View.VISIBLE);
			nickNameView = rNick_s;
			avatarView = rAvatar_s;
			bindContentView(position, rContent_s, rPhotoH_s, rPhoto_s, rText_s, rPhotoBg_s,
					rResend_s, currentMsg, uploadStatus, convertView);
		}

		// Both nickname views are toggled, but only the one in the visible container gets text,
		// the sender's custom user ID.
		if(userNameVisible) {
			lNick_s.setVisibility(View.VISIBLE);
			rNick_s.setVisibility(View.VISIBLE);
			nickNameView.setText(currentMsg.mFromCustomUserID);
		} else {
			lNick_s.setVisibility(View.GONE);
			rNick_s.setVisibility(View.GONE);
		}

		if (userMainPhotoVisible) {
			avatarView.setVisibility(View.VISIBLE);

			// Corner radius, photo and click handling are set only when the avatar is a
			// RoundedImageView2; a received message loads the sender's main photo by UID, a sent
			// one loads the user's own.
			if (avatarView instanceof RoundedImageView2) {
				RoundedImageView2 head = (RoundedImageView2) avatarView;
				head.setCornerRadius(userMainPhotoCornerRadius);
				if (currentMsg.mIsRecv) {
					head.setFileID(IMUsersMgr
							.getInstance()
							.getUserInfo(
									currentMsg
											.getFromUID())
											.getMainPhotoFileID());
				} else {
					head.setFileID(IMPrivateMyself.getInstance().getMainPhotoFileID());
				}
				bindAvatarClick(head, currentMsg);
			}
		} else {
			avatarView.setVisibility(View.GONE);
		}
		//判断是否显示时间
        if(currentMsg.showMsgTime && currentMsg != null && currentMsg.getGroupChatMessage() != null) {
            long msgSendTime = (currentMsg.getGroupChatMessage().getServerSendTime() == 0)?
            		currentMsg.getGroupChatMessage().getClientSendTime():
            		currentMsg.getGroupChatMessage().getServerSendTime();
            mTime_s.setVisibility(View.VISIBLE);
            mTime_s.setText(TimeFormatUtil.formatTime(msgSendTime));
        }
        else {
        	mTime_s.setVisibility(View.GONE);
        }
	}

	/**
	 * 绑定头像点击
	 * @param head
	 * @param teamMsg
	 */
	private void bindAvatarClick(RoundedImageView2 head, final IMTeamMsg teamMsg) {
		// A new listener on each bind replaces the one left from the row's previous message.
		head.setOnClickListener(new AvatarClickListener(this, teamMsg));
	}

	/**
	 * 绑定消息内容
	 */
	private void bindContentView(int position, TextView contentV,
			View imageH, ImageView imageV, TextView uploadText, View uploadBg, ImageView resend,
			IMTeamMsg currentMsg,  int uploadStatus, View itemView) {
		// 绑定图片，录音，和文字的组件绑定事件

		String content = currentMsg.mContent;
		
		// Content, image, resend and resend holder views are reset first, so a recycled row shows
		// nothing from its previous message until this message sets them.
		contentV.setOnTouchListener(null);
		contentV.setTag(null);
		contentV.setVisibility(View.GONE);
		contentV.setOnClickListener(null);
		
		//ImageView的一些基本配置
		imageH.setVisibility(View.GONE);
		imageV.setTag(null);
		resend.setTag(null);
		resend.setVisibility(View.INVISIBLE);
		resend.setOnClickListener(null);
		View resendH = ViewHolderUtil.get(itemView, items.get(19));
		resendH.setVisibility(View.INVISIBLE);

        // Status -1 shows the resend button, tagged with the position. Status 1 on a sent message
        // shows the resend holder instead. Any other status leaves both hidden.
        if (uploadStatus == -1)
        {
        	resend.setVisibility(View.VISIBLE);
        	resend.setTag(position);
        	resend.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));
            resendH.setVisibility(View.INVISIBLE);
        }
        else if (uploadStatus == 1
                && !currentMsg.mIsRecv)
        {
            resendH.setVisibility(View.VISIBLE);
        }
       
        View clickableView;
        View audioView;
        
        // These views are found by resource name, not from items; their click listener is cleared
        // and the audio view is hidden before each content type sets them.
        if (currentMsg.mIsRecv) {
        	clickableView = ViewHolderUtil.get(itemView,ResourceUtil.getResId(context, "id", "left_content_p"));
			audioView = ViewHolderUtil.get(itemView, ResourceUtil.getResId(context, "id", "chatting_item_left_audio"));
        } else {
        	clickableView = ViewHolderUtil.get(itemView,ResourceUtil.getResId(context, "id", "right_content_p"));
			audioView = ViewHolderUtil.get(itemView, ResourceUtil.getResId(context, "id", "chatting_item_right_audio"));
        }

        clickableView.setOnClickListener(null);
		audioView.setVisibility(View.GONE);
		//content设置view的显示
        switch(currentMsg.mTeamMsgType)
        {
        	case Normal:
            {
                if (content != null)
                {
                	// Text gets emoticon spans and the shared touch listener; null content shows
                	// an empty text.
                	emoticonSpanner.applyEmoticons(contentV, content, handler);
                	contentV.setVisibility(View.VISIBLE);
                	contentV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                	// 添加事件
                	contentV.setOnTouchListener(this.touchListener);
                	
                }
                else
                {
                	contentV.setText("");
                	contentV.setVisibility(View.VISIBLE);
                }
            }
            break;

            case Photo:
            {
            IMImagePhoto photo = IMImagesMgr.getInstance()
                    .getPhoto(currentMsg.getFileID());
            imageH.setVisibility(View.VISIBLE);
            
            // With no bitmap yet, the message id is mapped to its position in photoPositions and a default
            // image is shown at the maximum size until it loads.
            if (photo.getBitmap() == null) {
				// Entries are keyed by message ID, so binding the same message again overwrites
				// its position.
				photoPositions.put(currentMsg.mMsgID, position);
				// 设置显示大小
            	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageV.getLayoutParams();
				param.width = maxWidth;
				param.height = maxHeight;
				imageV.setLayoutParams(param);
				imageV.setImageResource((ResourceUtil.getResId(context, "drawable", "im_imsdk_default")));

            } else {
            	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imageV.getLayoutParams();
                int picWidth = photo.getWidth();
                int picHeight = photo.getHeight();

                // The factor from computeScale is applied and the result is truncated to int: an
                // 800 x 600 photo at scale 0.25 becomes 200 x 150, and the thumbnail is requested
                // at exactly that size.
                float scale = computeScale(picWidth, picHeight);

                int width = (int) (picWidth * scale);
                int height = (int) (picHeight * scale);

                param.width = width;
                param.height = height;
                imageV.setLayoutParams(param);

				Bitmap thumbnail = IMImagesMgr.getInstance().getThumbnail(currentMsg.getFileID(), width, height).getBitmap();
				imageV.setImageBitmap(thumbnail);

                // Progress is passed as a fixed 100, so a photo still uploading reads 100%.
                bindUploadProgress(position, uploadText, 100, uploadBg, resend, uploadStatus, resendH);
            }
            
            }
            break;
            case Audio:
            {
                // The duration is shown followed by a double quote, so 5 appears as 5".
                long audioDuration = currentMsg.getAudioDuration();
                contentV.setVisibility(View.VISIBLE);
                contentV.setText("");
                contentV.setText(audioDuration + "\"");
                audioView.setVisibility(View.VISIBLE);

                // The animation is the audio view's background, so the layout must give that view
                // an AnimationDrawable background.
                AnimationDrawable animDrawable = (AnimationDrawable) audioView.getBackground();
                
                // Only the selected row keeps animating when it is bound again, for example after
                // scrolling. Any other row that reuses a running drawable has it stopped and
                // rewound to frame 0.
                if(-1 != selectedPosition && position == selectedPosition)
                {
                	animDrawable.start();
                }
                else if(animDrawable.isRunning())
                {
                	animDrawable.stop();
                	animDrawable.selectDrawable(0);
                }

                	// Each bind creates a listener that carries this position and message, and
                	// both the content bubble and the duration text use it.
                	AudioClickListener clickListener = new AudioClickListener(this, position, animDrawable, currentMsg);

                clickableView.setOnClickListener(clickListener);
                contentV.setOnClickListener(clickListener);
            }
            break;
            default:
                // Other message types leave the content views as they were reset above and are
                // only logged.
                Log.e("im", "teamMsg.mTeamMsgType=" + currentMsg.mTeamMsgType);
                break;
        }
	}
	
	private void bindUploadProgress(int position, TextView rText,
			int progress, View photoBg,  ImageView resend, int uploadStatus, View resendH){
		// Status 1 shows the progress text over its background as the progress followed by a
		// percent sign, so 100 gives 100%. Status -1 hides both and shows the resend button tagged
		// with the position, and 0 hides both. Any other status leaves the views as they were.
		if (uploadStatus == 1)
        {
			rText.setVisibility(View.VISIBLE);
        	photoBg.setVisibility(View.VISIBLE);
        	rText.setText(new StringBuilder(progress+"").append("%").toString());
        	
        }
        else if (uploadStatus == -1)
        {
        	rText.setVisibility(View.GONE);
        	photoBg.setVisibility(View.GONE);
        	resend.setVisibility(View.VISIBLE);
        	resend.setTag(position);
    		resend.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));
            resendH.setVisibility(View.INVISIBLE);
        }
        else if (uploadStatus == 0)
        {
        	rText.setVisibility(View.GONE);
        	photoBg.setVisibility(View.GONE);
        }
	}
	
}
