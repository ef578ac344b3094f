/*
 * Shows one group's chat history in a list and sends text, images and voice recordings to that
 * group. setGroupID is the entry point: it derives the team ID from the group ID and loads that
 * team's history. It also builds or reloads the TeamChatAdapter and registers notification-center
 * observers. Those observers refresh the list when a message arrives and fill in photo rows once
 * an image arrives. The observers are kept in mObservers so they can be removed on a group change
 * and re-added or removed as the view is attached to or detached from its window. The send and
 * recording hooks forward mGroupID to the group messaging APIs.
 */
package imsdk.views;

import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.chat.TeamChatAdapter;
import imsdk.chatview.ChatView;
import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.recentgroups.IMMyselfRecentGroups;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面显示，用于群聊
 */
public class IMGroupChatView extends ChatView
{
	/**
	 * 设置头像点击事件的监听器
	 */
	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener)
	{
		// Has an effect only once an adapter exists, which in this class happens inside
		// setGroupID, so call this after the group has been set.
		if(mAdapter != null)
		{
			mAdapter.setHeadPhotoClickListener(listener);
		}
	};
	
	/**
	 * Numeric team ID derived from mGroupID; used to look up the history and to filter incoming
	 * photo notifications.
	 */
	private long mTeamID;
	private String mGroupID = "";
	private IMTeamChatMsgHistory mTeamChatMsgHistory;
	// 本界面添加的观察者及其通知名
	private final HashMap<Observer, String> mObservers = new HashMap<Observer, String>();
	
	/**
	 * 构造一个群聊的聊天界面
	 * @param activity 一个用来实例化这个view的context
	 * @param groupID 群号
	 */
	public IMGroupChatView(Activity activity , String groupID)
	{
		// The group is applied right after the parent has built the list view and title bar, which
		// setGroupID relies on.
		super(activity);
		setGroupID(groupID);
	}
	
	/**
	 * 设置groupID，用于设置界面展示群聊信息
	 */
	public void setGroupID(String groupID)
	{
		// An illegal ID aborts with a RuntimeException carrying IMParamJudge's last error rather
		// than leaving the view half-configured.
		if(!IMParamJudge.isGroupIDLegal(groupID))
		{
			Log.e("im", "!IMParamJudge.isGroupIDLegal(groupID) , groupID=" + groupID);
			throw new RuntimeException(IMParamJudge.getLastError());
		}
		// 移除为上一个群添加的观察者
		for(Observer observer : mObservers.keySet())
		{
			// Observers from the previous group are unregistered first, so its notifications no
			// longer refresh this list.
			DTNotificationCenter.getInstance().removeObserver(observer);
		}
		mObservers.clear();
		mGroupID = groupID;
		mTeamID = DTTool.getTeamIDFromGroupID(mGroupID);
		
		//取得群聊天历史记录
		mTeamChatMsgHistory = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(mTeamID);
		if(mTeamChatMsgHistory == null)
		{
			Log.e("im", "mTeamChatMsgHistory == null");
			// On a missing history the method stops here, with the old observers already removed
			// and the adapter left as it was.
			return;
		}
		
		//群聊天界面有群名
		if(mTitleBarVisible == true && mTitleTextView != null && mGroupID != null)
		{
			IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(mGroupID);
			mTitleTextView.setText(groupInfo.getGroupName());
		}
		
		//每接收到一条消息，刷新adapter
		observe(mTeamChatMsgHistory.getNewMsgNotificationKey(), new Observer()
		{
			@Override
			public void update(Observable observable, Object data) 
			{
				if(mAdapter == null)
				{
					Log.e("im", "mAdapter == null");
					return;
				}
				mAdapter.notifyDataSetChanged();
				// Scrolls to the last row so the newest message stays in view.
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
		
		//如果是第一次给定chatID，就创建adapter绑定listview,否则就更新chatID并加载对应的历史记录
		if(mAdapter == null)
		{
			// The activity is read from a reference that may return null if the activity is gone.
			mAdapter = new TeamChatAdapter(mActivityReference.get(), 
					mGifEmotionUtils, mIDs, mUserNameVisible, mUserMainPhotoVisible,
					mUserMainPhotoCornerRadius, mOnChatViewTouchListener, mGroupID);
			
			//在listview里显示adapter
			mListView.setAdapter(mAdapter);
			// Starts the list at the newest message.
			mListView.setSelection(mAdapter.getCount() - 1);
		}
		else
		{
			//改变groupID，加载数据
			TeamChatAdapter teamChatAdapter = (TeamChatAdapter)mAdapter;
			// The existing adapter is reused and reloaded with the new group's messages instead of
			// being recreated.
			teamChatAdapter.loadHistory(mGroupID);
		}
		
		// The team ID is validated separately from the group ID before the history is fetched
		// again and the photo observer is added.
		if(!IMParamJudge.isTeamIDLegal(DTTool.getTeamIDFromGroupID(groupID)))
		{
			throw new RuntimeException(IMParamJudge.getLastError());
		}
		mGroupID = groupID;
		mTeamID = DTTool.getTeamIDFromGroupID(groupID);
		
		mTeamChatMsgHistory = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(mTeamID);
		if(mTeamChatMsgHistory == null)
		{
			Log.e("im", "mTeamChatMsgHistory == null");
			return;
		}
		
		observe(mTeamChatMsgHistory.getNewMsgNotificationKey(), new Observer()
		{
			@Override
			public void update(Observable observable, Object data) 
			{
				if(mAdapter == null)
				{
					return;
				}
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
		
		//收到自己所在群的图像消息，listview中更新iamge显示
		observe("IMReceiveBitmapFromGroup", new Observer()
		{
			@Override
			public void update(Observable observable, Object data) 
			{
				if(!(data instanceof IMTeamMsg))
				{
					Log.e("im", "!(data instanceof IMTeamMsg)");
					return;
				}
				
				IMTeamMsg teamMsg = (IMTeamMsg)data;
				if(teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo)
				{
					Log.e("im", "teamMsg.mTeamMsgType != TeamMsgType.Photo ,teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
					return;
				}
				if(!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID))
				{
					Log.e("im", "!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)  teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
					return;
				}
				
				if(teamMsg.mTeamID == 0)
				{
					Log.e("im", "teamMsg.mTeamID == 0");
					return;
				}
				// Photos from other groups are ignored; only the currently shown team is updated.
				if(teamMsg.mTeamID != mTeamID)
				{
					return;
				}
				
				String groupID = DTTool.getSecretString(teamMsg.mTeamID);
				if(!IMParamJudge.isGroupIDLegal(groupID))
				{
					Log.e("im", "!IMParamJudge.isGroupIDLegal(groupID) , groupID=" + groupID);
					return;
				}
				
				if(teamMsg.mServerSendTime == 0)
				{
					Log.e("im", "teamMsg.mServerSendTime == 0");
					return;
				}
				if(teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo)
				{
					Log.e("im", "teamMsg.mTeamMsgType != TeamMsgType.Photo ,teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
					return;
				}
				if(!IMParamJudge.isFileIDLegal(teamMsg.getFileID()))
				{
					Log.e("im", "!IMParamJudge.isFileIDLegal(teamMsg.getFileID())," +
							"teamMsg.getFileID()=" + teamMsg.getFileID());
					return;
				}
				
				IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(teamMsg.getFileID());
				// History index of the message; -1 means it is not in this history, so there is no
				// row to update.
				int position = mTeamChatMsgHistory.getIndex(teamMsg);
				if(position == -1)
				{
					Log.e("im", "position == -1");
					return;
				}
				
				//刷新image
				if(mAdapter != null)
				{
					// History indices run opposite to list rows: with 10 rows, history index 0
					// maps to row 10 - 0 - 1 = 9, the bottom row.
					position = mAdapter.getCount() - position - 1;
					
					//获得更新了的view
					View v = getViewByPosition(position, mListView);
				
					//设置进度条消失
					if(teamMsg.mTeamMsgType != null && teamMsg.mTeamMsgType.equals(IMTeamMsg.TeamMsgType.Photo) == true)
					{
						// Row sub-views are looked up by fixed entries of mIDs, which must line up
						// with the layout the adapter inflates.
						TextView infoTextView = (TextView)v.findViewById(mIDs.get(8));
						View progressBarView = v.findViewById(mIDs.get(9));
						progressBarView.setVisibility(View.GONE);
						infoTextView.setVisibility(View.GONE);
						
						ImageView userImage = (ImageView)v.findViewById(mIDs.get(10));
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)userImage.getLayoutParams();
						// The image view is resized to the bitmap's pixel width and height before
						// the bitmap is set.
						params.height = photo.getBitmap().getHeight();
						params.width = photo.getBitmap().getWidth();
						userImage.setLayoutParams(params);
						userImage.setImageBitmap(photo.getBitmap());
					}
				}
			}
		});
	}
	
	/**
	 * Adds an observer for this view, kept so that it is removed when the group changes and held by
	 * the notification center only while the view is shown.
	 */
	private void observe(String notification, Observer observer)
	{
		// Recorded before registering so the observer can later be removed on a group change or
		// detach.
		mObservers.put(observer, notification);
		DTNotificationCenter.getInstance().addObserver(notification, observer);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		for(Map.Entry<Observer, String> entry : mObservers.entrySet())
		{
			// Re-registers every recorded observer when the view returns to a window, mirroring
			// the removal in onDetachedFromWindow.
			DTNotificationCenter.getInstance().addObserver(entry.getValue(), entry.getKey());
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		for(Observer observer : mObservers.keySet())
		{
			// Entries stay in mObservers, so they can be re-added on the next attach.
			DTNotificationCenter.getInstance().removeObserver(observer);
		}
	}
	
	public IMGroupChatView(Context context, AttributeSet attrs)
	{
		// Layout-inflation constructors do not call setGroupID, so no adapter or observers exist
		// until it is called.
		this(context, attrs, 0);
	}
	
	public IMGroupChatView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * 发送文字消息
	 * @see imsdk.chatview.ChatView#onSendText(java.lang.String)
	 */
	@Override
	protected boolean onSendText(String text) 
	{
		//判断时间是否大于1s
		long now = System.currentTimeMillis();
		long last = IMMyselfGroup.getLastSendTextTimeMillis();
		if (last != 0L)
		{
			// Throttles sends to one per second. If the last send was at 5000 ms and now is 5600
			// ms, diff is 600 and the text is refused (false). A last time of 0 means nothing was
			// sent yet.
			long diff = now - last;
			if (diff < 1000L)
			{
				return false;
			}
		}
		//发送文字消息到群
		IMMyselfGroup.sendText(mGroupID, text, new IMMyself.OnActionListener() 
		{
			
			@Override
			public void onSuccess() 
			{
				
			}
			
			@Override
			public void onFailure(String errorString) 
			{
				// Only the error code string "102" produces a user-visible toast; other failures
				// are silent.
				if(errorString != null && errorString.equals("102"))
				{
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// True means the text was handed off; the actual send result arrives later through the
		// listener.
		return true;
	}
	
	/**
	 * 发送图片 
	 * @see imsdk.chatview.ChatView#onSendBitmap(android.graphics.Bitmap)
	 */
	@Override
	protected void onSendBitmap(Bitmap bitmap)
	{
		IMMyselfGroup.sendBitmap(bitmap, mGroupID, 30L, new IMMyself.OnActionProgressListener() 
		{
			
			@Override
			public void onSuccess()
			{
				
			}
			
			@Override
			public void onProgress(double progress)
			{
				
			}
			
			@Override
			public void onFailure(String errorString)
			{
				if(errorString != null && errorString.equals("102"))
				{
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * 开始录音
	 * @return 是否成功开始录音，将由父类处理接下来的逻辑
	 */
	@Override
	protected boolean onStartRecording()
	{
		// The parent uses the returned flag to decide whether to continue its recording flow.
		return IMAudioSender.getInstance().startRecordingToGroup(mGroupID);
	}
	
	/**
	 * 清除该群的未读消息计数
	 */
	@Override
	protected void clearUnreadChatMessage()
	{
		IMMyselfRecentGroups.clearUnreadChatMessage(mGroupID);
	}
	
	/**
	 * 更新表情符号
	 * @param first 显示的头
	 * @param last 显示的尾巴
	 */
	@Override
	protected void onUpdateScreenGif(int first, int last)
	{
		for(int position = first; position <= last; ++position)
		{
			// Same reversal as for photos: with 5 messages, list row 0 reads history index 5 - 1 -
			// 0 = 4.
			int pos = mTeamChatMsgHistory.getCount() - 1 - position;
			IMTeamMsg userMsg = mTeamChatMsgHistory.getTeamMsg(pos);
			
			if(userMsg == null)
			{
				Log.e("im", "userMsg == null");
				// A missing message ends the whole loop, so the remaining visible rows are not
				// updated.
				return;
			}
			if(!(userMsg instanceof IMTeamMsg))
			{
				Log.e("im", "!(userMsg instanceof IMTeamMsg)");
				return;
			}
			
			if(userMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.Normal)
			{	
				int closeBraceIndex = userMsg.mContent.indexOf("}");
				int openBraceIndex = userMsg.mContent.indexOf("{");
				// Only normal text messages containing both '{' and '}' are re-rendered as
				// emoticons.
				if(closeBraceIndex != -1 && openBraceIndex != -1)
				{
					View v = getViewByPosition(position, mListView);
					if(v == null)
					{
						// Rows without a view are skipped, and the loop moves on to the next
						// position.
						continue;
					}
					
					int id;
					// Received and sent messages use different text view IDs because their row
					// layouts differ.
					if(userMsg.mIsRecv)
					{
						id = mIDs.get(6);
					}
					else
					{
						id = mIDs.get(14);
					}
					TextView textView = (TextView)v.findViewById(id);
					mGifEmotionUtils.applyEmoticons(textView, userMsg.mContent, mHandler);
				}
			}
		}
	}
	
	/**
	 * 设置是否显示标题栏
	 * @param titleBarVisibility 是否显示标题栏，true表示显示，false表示不显示
	 */
	@Override
	public void setTitleBarVisible(boolean titleBarVisibility)
	{
		// The parent updates the bar first; the group name is then filled in only when the bar is
		// visible and a title view exists.
		super.setTitleBarVisible(titleBarVisibility);
		
		//群聊天界面有群名
		if(mTitleBarVisible == true)
		{
			if(mTitleTextView == null || mGroupID == null)
			{
				return;
			}
			IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(mGroupID);
			mTitleTextView.setText(groupInfo.getGroupName());
		}
	}
}
