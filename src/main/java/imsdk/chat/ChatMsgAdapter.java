/*
 * Binds one user's chat history into a list, mapping list positions onto history entries in
 * reverse order. getCount and getItem read the IMUserChatMsgHistory loaded for the current
 * customUserID. getView decides whether a row shows its time, watches outgoing messages that are
 * still sending, and then calls bindItemView. bindItemView picks the left half for received
 * messages or the right half for sent ones, and calls bindContentView to fill in text, photo or
 * audio content. Rows are recycled, so each bind step resets the views it touches. Taps can resend
 * a failed message, open a photo full screen or toggle audio playback, using state shared with the
 * superclass (selectedPosition, playingAnimation, the popup).
 */
package imsdk.chat;

import am.imsdk.action.ActionBase;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.emoticon.EmoticonSpanner;
import imsdk.storage.ResourceUtil;
import imsdk.storage.TimeFormatUtil;
import imsdk.storage.ViewHolderUtil;
import imsdk.data.IMMyself;
import imsdk.chatview.ChatView.OnChatViewTouchListener;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.widget.RoundedImageView2;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for one conversation; views are found through resource IDs held in the inherited items
 * list, by fixed index.
 */
public final class ChatMsgAdapter 
	extends ChatImageAdapter
{
	/**
	 * Peer whose history is shown; it also selects the history that a resend edits.
	 */
	String customUserID;
	
	/**
	 * Loaded by loadChatMsgHistory; getCount, getItem and getView all read it without a null
	 * check.
	 */
	private IMUserChatMsgHistory chatMsgHistory;
	

	/**
	 * On an illegal customUserID the constructor logs and returns before chatView, customUserID
	 * and the history are assigned.
	 */
	public ChatMsgAdapter(IMChatView chatView, Context context, EmoticonSpanner emoticonSpanner, ArrayList items, boolean userNameVisible, boolean userMainPhotoVisible, int userMainPhotoCornerRadius, OnChatViewTouchListener touchListener, String customUserID)
	{
		super(context, emoticonSpanner, items, userNameVisible, userMainPhotoVisible, userMainPhotoCornerRadius, touchListener);
		
		if(!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
		this.chatView = chatView;
		this.customUserID = customUserID;
		
		loadChatMsgHistory(this.customUserID);
	}
	
	
	/**
	 * Switches the adapter to another peer's history; an illegal ID leaves the current one in
	 * place, and the list is not notified here.
	 */
	public final void setCustomUserID(String customUserID)
	{
		if(!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
		this.customUserID = customUserID;
		
		loadChatMsgHistory(this.customUserID);
	}
	
	
	/**
	 * Looks the history up in the shared manager; a null result is only logged, and the field
	 * keeps the null.
	 */
	private void loadChatMsgHistory(String customUserID)
	{
		chatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
		if(chatMsgHistory == null) {
			Log.e("im", "mUserChatMsgHistory == null");
			return;
		}
	}
	
	
	/**
	 * Position 0 maps to the last history index; with 5 entries, position 0 reads index 4 and
	 * position 4 reads index 0.
	 */
	@Override
	public final Object getItem(int position)
	{
		return chatMsgHistory.getUserMsg(chatMsgHistory.getCount() - 1 - position);
	}

	
	/**
	 * Row count is exactly the history size.
	 */
	@Override
	public final int getCount()
	{
		return chatMsgHistory.getCount();
	}

	
	/**
	 * Decides time visibility from the neighbouring entry, registers a send-status observer for
	 * pending outgoing messages, and then binds the row.
	 */
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			// Index 0 of items is the row layout; a recycled row is reused as is and reset during
			// binding.
			convertView = inflater.inflate(items.get(0), null);
		}
		if(convertView == null) {
			Log.e("im", "convertView == null");
			return null;
		}
		
		// the list shows the history newest first
		final IMUserMsg myUserMsg = chatMsgHistory.getUserMsg(chatMsgHistory.getCount() - 1 - position);
		// The neighbour is history index count - position, the entry one above this row's index;
		// the test is true only for position 0 or below, which leaves it null.
		IMUserMsg nextUserMsg;
		if( (chatMsgHistory.getCount() - position) >= chatMsgHistory.getCount() )
			nextUserMsg = null;
		else 
			nextUserMsg = chatMsgHistory.getUserMsg(chatMsgHistory.getCount() - position);
		
		if(nextUserMsg != null) 
		{
			// Server send time is preferred, and client send time is used while the server time is
			// still 0.
			long myUserMsgTime = (myUserMsg.getUserChatMessage().getServerSendTime() == 0) 
					? (myUserMsg.getUserChatMessage().getClientSendTime()) 
					: (myUserMsg.getUserChatMessage().getServerSendTime());
			long nextUserMsgTime = (nextUserMsg.getUserChatMessage().getServerSendTime() == 0) 
					? (nextUserMsg.getUserChatMessage().getClientSendTime()) 
					: (nextUserMsg.getUserChatMessage().getServerSendTime());

			// show the time only when this message is more than 120 after the neighbouring one
			if(myUserMsgTime != 0 && nextUserMsgTime != 0 && myUserMsgTime > nextUserMsgTime + 120) {
				// Example: neighbour at 1000 and this message at 1121 shows the time; at 1120, or
				// when either time is 0, it stays hidden.
				myUserMsg.setShowMsgTime(true);
			}
			else {
				myUserMsg.setShowMsgTime(false);
			}
		}
		else 
		{
			// With no neighbour (position 0) the time is always shown.
			myUserMsg.setShowMsgTime(true);
		}
		
		
		if( !myUserMsg.mIsRecv && myUserMsg.mStatus == 1 ) 
		{
			// rebind the items once the send status of an outgoing message still sending changes
			DTNotificationCenter.getInstance().removeObservers(myUserMsg.getSendStatusChangedNotificationKey());
			// All observers on this key are removed before one is added, so rebinding the same row
			// repeatedly does not stack callbacks.
			DTNotificationCenter.getInstance().addObserver(myUserMsg.getSendStatusChangedNotificationKey(), 
					new Observer()
					{
						@Override
						public final void update(Observable observable, Object data) 
						{
							// Removing itself on the first update means each registration triggers
							// at most one refresh.
							DTNotificationCenter.getInstance().removeObservers(myUserMsg.getSendStatusChangedNotificationKey());
							// The view may have been recycled for another row since, so the list
							// binds each shown row to its own message again.
							notifyDataSetChanged();
						}
					}
			);
		}
		
		bindItemView(position, convertView, myUserMsg);
		
		return convertView;
	}

	
	/**
	 * Fills one row: system rows show only centred text; other rows show a name, an avatar, the
	 * time and content on the side chosen by mIsRecv.
	 */
	protected final void bindItemView(int position, View itemView, IMUserMsg myUserMsg)
	{
		// Indices 1 to 18 and 20 to 21 of items are view IDs; index 19 is used in bindContentView
		// and index 32 is the popup layout.
		TextView tvMsgTime = (TextView) ViewHolderUtil.get(itemView, items.get(1));
		TextView tvSystem = (TextView) ViewHolderUtil.get(itemView, items.get(2));
		
		ImageView ivLeftPhoto = (ImageView) ViewHolderUtil.get(itemView, items.get(3));
		ImageView ivLeftSendStatus = (ImageView) ViewHolderUtil.get(itemView, items.get(4));
		TextView tvLeftName = (TextView) ViewHolderUtil.get(itemView, items.get(5));
		TextView tvLeftContent = (TextView) ViewHolderUtil.get(itemView, items.get(6));
		View flImageTip = ViewHolderUtil.get(itemView, items.get(7));
		TextView tvImageSendProgress = (TextView) ViewHolderUtil.get(itemView, items.get(8));
		View viewImageProgressBg = ViewHolderUtil.get(itemView, items.get(9));
		ImageView ivLeftPhoto_Image = (ImageView) ViewHolderUtil.get(itemView, items.get(10));
		
		ImageView ivRightPhoto = (ImageView) ViewHolderUtil.get(itemView, items.get(11));
		ImageView ivRightSendStatus = (ImageView) ViewHolderUtil.get(itemView, items.get(12));
		TextView tvRightName = (TextView) ViewHolderUtil.get(itemView, items.get(13));
		TextView tvRightContent = (TextView) ViewHolderUtil.get(itemView, items.get(14));
		View flImageTip2 = ViewHolderUtil.get(itemView, items.get(15));
		TextView tvImageSendProgress2 = (TextView) ViewHolderUtil.get(itemView, items.get(16));
		View viewImageProgressBg2 = ViewHolderUtil.get(itemView, items.get(17));
		ImageView ivRightPhoto_Image = (ImageView) ViewHolderUtil.get(itemView, items.get(18));
		
		View llLeft = ViewHolderUtil.get(itemView, items.get(20));
		View llRight = ViewHolderUtil.get(itemView, items.get(21));
		// Hidden first because a recycled row may have shown a system message before.
		tvSystem.setVisibility(View.GONE);

		
		// System rows return early, so their name, avatar and time views are left untouched.
		if(myUserMsg.mUserMsgType == IMUserMsg.UserMsgType.System) 
		{
			llLeft.setVisibility(View.GONE);
			llRight.setVisibility(View.GONE);
			
			tvSystem.setText(myUserMsg.mContent);
			tvSystem.setVisibility(View.VISIBLE);
			return;
		}
		

		TextView tvMyName = null;
		ImageView ivMyPhoto = null;
		
		int sendStatus = myUserMsg.mStatus;
		
		
		// Sent messages use the right half and received ones the left; the chosen half's name and
		// photo views are kept for the steps below.
		if(!myUserMsg.mIsRecv) 
		{
			llRight.setVisibility(View.VISIBLE);
			llLeft.setVisibility(View.GONE);
			
			tvMyName = tvRightName;
			ivMyPhoto = ivRightPhoto;
			bindContentView(position, tvRightContent, flImageTip2, ivRightPhoto_Image, tvImageSendProgress2, viewImageProgressBg2, ivRightSendStatus, myUserMsg, sendStatus, itemView);
		}
		else 
		{
			llLeft.setVisibility(View.VISIBLE);
			llRight.setVisibility(View.GONE);
			
			tvMyName = tvLeftName;
			ivMyPhoto = ivLeftPhoto;
			bindContentView(position, tvLeftContent, flImageTip, ivLeftPhoto_Image, tvImageSendProgress, viewImageProgressBg, ivLeftSendStatus, myUserMsg, sendStatus, itemView);
		}
		
		
		// Both name views are toggled together, but text is set only on the active side.
		if(userNameVisible) {
			tvLeftName.setVisibility(View.VISIBLE);
			tvRightName.setVisibility(View.VISIBLE);
			tvMyName.setText(myUserMsg.mFromCustomUserID);
		}
		else {
			tvLeftName.setVisibility(View.GONE);
			tvRightName.setVisibility(View.GONE);
		}
		
		if(userMainPhotoVisible) 
		{
			ivMyPhoto.setVisibility(View.VISIBLE);

			// Only a RoundedImageView2 avatar gets a radius, a file ID and a click handler; a
			// plain ImageView is only made visible.
			if(ivMyPhoto instanceof RoundedImageView2) 
			{
				RoundedImageView2 rivPhoto = (RoundedImageView2) ivMyPhoto;
				
				// userMainPhotoCornerRadius is passed through directly as the avatar corner radius.
				rivPhoto.setCornerRadius(userMainPhotoCornerRadius);
				if(myUserMsg.mIsRecv) {
					// Received messages take the sender's main photo from the user info cache by
					// UID; sent ones use the current user's own photo.
					rivPhoto.setFileID(IMUsersMgr.getInstance().getUserInfo(myUserMsg.getFromUID()).getMainPhotoFileID());
				}
				else {
					rivPhoto.setFileID(IMPrivateMyself.getInstance().getMainPhotoFileID());
				}
				
				bindAvatarClick(rivPhoto, myUserMsg);
			}
		}
		else {
			ivMyPhoto.setVisibility(View.GONE);
		}

		// Uses the same server-then-client time fallback as getView, formatted by TimeFormatUtil.
		if(myUserMsg.isShowMsgTime()) 
		{
			long time = (myUserMsg.getUserChatMessage().getServerSendTime() == 0) 
					? (myUserMsg.getUserChatMessage().getClientSendTime()) 
					: (myUserMsg.getUserChatMessage().getServerSendTime());
			tvMsgTime.setVisibility(View.VISIBLE);
			tvMsgTime.setText(TimeFormatUtil.formatTime(time));		
		}
		else {
			tvMsgTime.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Forwards an avatar tap to headPhotoListener with the sender's custom user ID; nothing
	 * happens while no listener is set.
	 */
	private void bindAvatarClick(RoundedImageView2 view, final IMUserMsg myUserMsg)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(headPhotoListener != null) {
					headPhotoListener.onClick(v, myUserMsg.mFromCustomUserID);
				}
			}
		});
	}
	
	
	/**
	 * Resets recycled state, then sets the send-status indicator and the resend handler, and binds
	 * content by message type; sendStatus -1 means failed, 1 means sending, 0 means settled.
	 */
	private void bindContentView(final int position, TextView tvContent, View flImageTip, ImageView ivPhoto, TextView tvProgress, View viewImageProgressBg, ImageView ivSendStatus, final IMUserMsg myUserMsg, int sendStatus, View itemView)
	{
		String content = myUserMsg.mContent;

		// Clears listeners, tags and visibility left by whatever message this row showed before.
		tvContent.setOnTouchListener(null);
		tvContent.setTag(null);
		tvContent.setVisibility(View.GONE);
		
		tvContent.setOnClickListener(null);
		
		flImageTip.setVisibility(View.GONE);
		
		ivPhoto.setTag(null);
		
		ivSendStatus.setTag(null);
		ivSendStatus.setVisibility(View.INVISIBLE);
		ivSendStatus.setOnClickListener(null);
		
		// Index 19 of items is the sending progress indicator, hidden unless the status says
		// otherwise.
		View ivPb = ViewHolderUtil.get(itemView, items.get(19));
		ivPb.setVisibility(android.widget.ImageView.INVISIBLE);
		
		// -1: sending failed, offer a resend
		if(sendStatus == -1) 
		{
			ivSendStatus.setVisibility(View.VISIBLE);
			ivSendStatus.setTag(position);
			ivSendStatus.setImageResource(ResourceUtil.getResId(context, "drawable", 
					"im_btn_style_resend"));
			ivSendStatus.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// A resend first removes the failed entry, matched by its client send time,
					// then saves the history and deletes the message's own file. After that the
					// list is refreshed, and the message is sent again as a new one (a text with a
					// timeout argument of 10, a photo with 30, a voice with the same recorded file).
					final IMUserChatMsgHistory userChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
					userChatMsgHistory.removeUnsentUserMsgWithClientSendTime(myUserMsg.mClientSendTime);

					userChatMsgHistory.saveFile();
					myUserMsg.removeFile();
					
					ChatMsgAdapter.this.notifyDataSetChanged();
					
					// The resend path is chosen by type; any other type is removed and refreshed
					// but not sent again.
					if(myUserMsg.mUserMsgType == IMUserMsg.UserMsgType.Normal)
					{
						IMMyself.sendText(myUserMsg.mToCustomUserID, myUserMsg.mContent, 10, new IMMyself.OnActionListener()
						{
							@Override
							public void onSuccess() 
							{
							}

							@Override
							public void onFailure(String errorCode) 
							{
								// Only error code "102" gives the user feedback, as a long toast;
								// other failures are silent.
								if(errorCode.equals("102")) {
									Toast.makeText(context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					else if(myUserMsg.mUserMsgType == IMUserMsg.UserMsgType.Photo)
					{
						// Photo messages are resent as the photo kept under their fileID.
						IMMyself.sendBitmap(IMImagesMgr.getInstance().getPhoto(myUserMsg.getFileID()).getBitmap(), myUserMsg.mToCustomUserID, 30, new IMMyself.OnActionProgressListener()
						{
							@Override
							public void onSuccess() 
							{

							}

							@Override
							public void onProgress(double ratio) 
							{
							}

							@Override
							public void onFailure(String errorCode) 
							{
								if(errorCode.equals("102")) 
								{
									Toast.makeText(context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					else if(myUserMsg.mUserMsgType == IMUserMsg.UserMsgType.Audio) {
						// A new unsent message is taken from the manager for this recipient, keyed
						// by the current time in seconds, then given the old recipient, content
						// and Audio type.
						final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(myUserMsg.mToCustomUserID, System.currentTimeMillis() / 1000);
						userMsg.mToCustomUserID = myUserMsg.mToCustomUserID;
						userMsg.mContent = myUserMsg.mContent;
						userMsg.mUserMsgType = IMUserMsg.UserMsgType.Audio;
						userMsg.saveFile();
						// The new entry is inserted by its client send time and saved before
						// posting the history's new-message notification, so listeners see it on
						// disk.
						userChatMsgHistory.insertUnsentUserMsg(userMsg.mClientSendTime);
						userChatMsgHistory.saveFile();
						DTNotificationCenter.getInstance().postNotification(userChatMsgHistory.getNewMsgNotificationKey());
						
						FileMsgSendAction action = new FileMsgSendAction();
						// When the send action ends, the unsent entry is replaced by its sent form
						// and the history is saved again.
						action.doneEndListener = new ActionBase.DoneEndListener()
						{
							@Override
							public void onActionDoneEnd() 
							{
								userChatMsgHistory.replaceUnsentUserMsgToSent(userMsg);
								userChatMsgHistory.saveFile();
							}
						};
						action.userMsg = userMsg;
						action.startTime = userMsg.mClientSendTime;
						action.start();
					}
				}
			});
			
			ivPb.setVisibility(android.widget.ImageView.INVISIBLE);
		}
		else if(sendStatus == 1 && !myUserMsg.mIsRecv) 
		{
			// Only outgoing messages still sending show the progress indicator.
			ivPb.setVisibility(android.widget.ImageView.VISIBLE);
		}
		
		
		RelativeLayout.LayoutParams lp;
		
		View contentView, audioView;
		if(myUserMsg.mIsRecv) {
			// Content and audio containers are found by resource name, per side, and reset because
			// a recycled row may have held audio.
			contentView = ViewHolderUtil.get(itemView, ResourceUtil.getResId(context, "id", "left_content_p"));
			audioView = ViewHolderUtil.get(itemView, ResourceUtil.getResId(context, "id", "chatting_item_left_audio"));
		}
		else {
			contentView = ViewHolderUtil.get(itemView, ResourceUtil.getResId(context, "id", "right_content_p"));
			audioView = ViewHolderUtil.get(itemView, ResourceUtil.getResId(context, "id", "chatting_item_right_audio"));
		}
		
		contentView.setOnClickListener(null);
		audioView.setVisibility(View.GONE);
		
		switch (myUserMsg.mUserMsgType)
		{
			case Photo:
				{
					// Looks up the photo by the message's file ID and shows the image frame
					// whether or not the bitmap is loaded yet.
					final IMImagePhoto myImagePhoto = IMImagesMgr.getInstance().getPhoto(myUserMsg.getFileID());
					flImageTip.setVisibility(View.VISIBLE);
					
					if(myImagePhoto.getBitmap() == null) 
					{
						// image not loaded yet: remember the position and show a placeholder
						photoPositions.put(myUserMsg.mMsgID, position);
						
						RelativeLayout.LayoutParams lp2;
						lp2 = (RelativeLayout.LayoutParams) ivPhoto.getLayoutParams();
						// The placeholder takes the full maxWidth by maxHeight box.
						lp2.width = maxWidth;
						lp2.height = maxHeight;
						ivPhoto.setLayoutParams(lp2);
						ivPhoto.setImageResource(ResourceUtil.getResId(context, "drawable", 
								"im_imsdk_default"));
					}
					else 
					{
						lp = (RelativeLayout.LayoutParams) ivPhoto.getLayoutParams();
						int w = myImagePhoto.getWidth();
						int h = myImagePhoto.getHeight();
						// Layout and thumbnail share one scale; if computeScale gives 0.5, a 400
						// by 300 photo is laid out and thumbnailed at 200 by 150.
						float scale = computeScale(w, h);
						int scaleWidth=(int) (w * scale);
						int scaleHeight=(int) (h * scale);
			    		
						lp.width = scaleWidth;
						lp.height = scaleHeight;
						
						ivPhoto.setLayoutParams(lp);
						ivPhoto.setImageBitmap(IMImagesMgr.getInstance().getThumbnail(
								myUserMsg.getFileID(), scaleWidth, scaleHeight).getBitmap());

						// While sending, the overlay always reads 100%, because progress is fixed
						// at 1.
						if(sendStatus == 1) 
						{
							tvProgress.setVisibility(View.VISIBLE);
							viewImageProgressBg.setVisibility(View.VISIBLE);
							float progress = 1;
							tvProgress.setText(((int)(progress*100)) + "%");
						}
						else if(sendStatus == -1) 
						{
							// A failed photo hides the overlay and shows the resend icon; its
							// click handler was already attached above.
							tvProgress.setVisibility(View.GONE);
							viewImageProgressBg.setVisibility(View.GONE);
							ivSendStatus.setVisibility(View.VISIBLE);
							ivSendStatus.setTag(position);
							ivSendStatus.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));
							ivPb.setVisibility(android.widget.ImageView.INVISIBLE);
						}
						else if(sendStatus == 0) 
						{
							tvProgress.setVisibility(View.GONE);
							viewImageProgressBg.setVisibility(View.GONE);
						}
					}
					
					// show the full image in a full-screen popup
					ivPhoto.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Checked at tap time, so a photo still loading does not open.
							if(myImagePhoto.getBitmap() == null) {
								return;
							}
							
					        DisplayMetrics dm = new DisplayMetrics(); 
					        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					        windowManager.getDefaultDisplay().getMetrics(dm); 

					        // The popup and its view are created once, sized to the display in
					        // pixels, and reused for later photos.
					        if(popupWindow == null || imagePopupView == null) 
					        {
					        	imagePopupView = inflater.inflate(items.get(32), null);
					        	popupWindow = new PopupWindow(imagePopupView, dm.widthPixels, dm.heightPixels);
					        }
					        
					        popupWindow.setFocusable(true);
					        popupWindow.setOutsideTouchable(true);
					        // A full-screen ALPHA_8 bitmap is set as the popup background, which
					        // PopupWindow uses for outside-touch handling.
					        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), 
					        		Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ALPHA_8)));
					        
							IMChatImageView iv = (IMChatImageView) ViewHolderUtil.get(imagePopupView, ResourceUtil.getResId(context, "id", "imimg_image"));
					        iv.setImageBitmap( myImagePhoto.getBitmap() );
					        // Anchored to chatView, which is assigned only when the constructor
					        // accepted the user ID.
					        popupWindow.showAtLocation(chatView, Gravity.CENTER, 0, 0);
						}
					});
				}
				break;
			case Audio:
				{
					// Shows the duration followed by a double quote mark, for example 12 becomes
					// 12".
					long time = myUserMsg.getAudioDuration();
					
					tvContent.setVisibility(View.VISIBLE);
					tvContent.setText("");
					tvContent.setText(time + "\"");
					
					audioView.setVisibility(View.VISIBLE);
					final AnimationDrawable background = (AnimationDrawable) audioView.getBackground();
					// Only the selected row animates; other rows stop and return to frame 0, since
					// a recycled view may carry a running animation.
					if(-1 != selectedPosition && position == selectedPosition) {
						background.start();
					}
					else if(background.isRunning()) {
						background.stop();
						background.selectDrawable(0);
					}
					
					// toggles playback of this message's audio
					View.OnClickListener audioClickListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Tapping the playing row stops playback and clears the selection;
							// tapping another row switches to it.
							if(position == selectedPosition) 
							{
								IMAudioPlayer.getInstance().stop();
								
								if(null != background && background.isRunning()) {
									background.stop();
									background.selectDrawable(0);
									
									playingAnimation = null;
								}
								
								selectedPosition = -1;
							}
							else 
							{
								selectedPosition = position;
								
								background.start();
								
								// The previous row's animation is stopped and reset, so only one
								// animation runs at a time.
								if(playingAnimation != null) 
								{
									if(playingAnimation.isRunning()) {
										playingAnimation.stop();
										playingAnimation.selectDrawable(0);
									}
								}
								
								playingAnimation = background;
								
								// On completion the animation, playingAnimation and
								// selectedPosition are reset, so a later bind shows the row as
								// idle.
								IMAudioPlayer.getInstance().play(myUserMsg, new MediaPlayer.OnCompletionListener() 
								{
									@Override
									public void onCompletion(MediaPlayer mp) 
									{
										background.stop();
										background.selectDrawable(0);
										
										playingAnimation = null;
										
										selectedPosition = -1;
									}
								});
							}
						}
					};

					// The container and the duration text share one listener, so a tap on either
					// toggles playback.
					contentView.setOnClickListener(audioClickListener);
					tvContent.setOnClickListener(audioClickListener);
				}
				break;
			case Normal:
				{
					if(content != null)
					{
						// Emoticons are applied to the text through the shared spanner and
						// handler.
						emoticonSpanner.applyEmoticons(tvContent, content, handler);
						tvContent.setVisibility(View.VISIBLE);
						
						// Clears compound drawables that a recycled row may still hold.
						tvContent.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						
						tvContent.setOnTouchListener(touchListener);
					}
					else 
					{
						// Null text content shows an empty bubble instead of leaving earlier text.
						tvContent.setText("");
						tvContent.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				// Other types get no content view and are only logged.
				Log.e("im", "userMsg.mUserMsgType=" + myUserMsg.mUserMsgType);
				break;
		}
	}
	
	
	/**
	 * Sets the photo progress overlay for a send status with the same rules as the photo branch in
	 * bindContentView; status 1 always shows 100%.
	 */
	private void updateSendProgress(int position, TextView tvProgress, int iv_image_view_ID, View viewImageProgressBg, ImageView ivSendStatus, int sendStatus, View ivPb)
	{
		if(sendStatus == 1) 
		{
			tvProgress.setVisibility(View.VISIBLE);
			viewImageProgressBg.setVisibility(View.VISIBLE);
			// Progress is fixed at 1, so the text is always "100%".
			float progress = 1;
			tvProgress.setText(((int)(progress*100)) + "%");
		}
		else if(sendStatus == -1) 
		{
			tvProgress.setVisibility(View.GONE);
			viewImageProgressBg.setVisibility(View.GONE);
			ivSendStatus.setVisibility(View.VISIBLE);
			ivSendStatus.setTag(position);
			ivSendStatus.setImageResource(ResourceUtil.getResId(context, "drawable", 
					"im_btn_style_resend"));
			ivPb.setVisibility(android.widget.ImageView.INVISIBLE);
		}
		else if(sendStatus == 0) 
		{
			tvProgress.setVisibility(View.GONE);
			viewImageProgressBg.setVisibility(View.GONE);
		}
	}
}
