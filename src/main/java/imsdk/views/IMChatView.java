/*
 * Binds the generic chat view to one peer user. setCustomUserID checks the ID and fetches that
 * peer's message history. It then builds or retargets the list adapter, sets the title, and
 * registers a notification-center observer and a bitmap-receive listener that update list items in
 * place. Send callbacks from the base view (text, bitmap, recording) go to the IM layer for the
 * current peer, with a customer-service precheck and a one-second text throttle. Main-thread work
 * runs through a lazily created handler that holds the view and activity only weakly.
 */
package imsdk.views;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.chat.ChatMsgAdapter;
import imsdk.chatview.ChatView;
import imsdk.data.IMMyself;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class IMChatView extends ChatView {
	/**
	 * Stays empty until setCustomUserID succeeds, so the two XML constructors leave it empty.
	 */
	private String 						mCustomUserID = ""; // 非静态的，可设置的
	/**
	 * Created lazily by getHandler and bound to the activity's main looper.
	 */
	private Handler						mHandler;
	
	// 当前所显示的聊天记录
	private IMUserChatMsgHistory 		mUserChatMsgHistory; // 非静态的，可设置的
	
	// 监听当前聊天记录新消息的观察者
	private Observer					mNewMsgObserver;
	
	public IMChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public IMChatView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * 设置头像点击监听器
	 */
	public void setOnHeadPhotoClickListener(OnHeadPhotoClickListener onHeadPhotoClickListener) {
		// Has no effect until setCustomUserID has created the adapter, so call it after a peer is
		// set.
		if(mAdapter != null) {
			mAdapter.setHeadPhotoClickListener(onHeadPhotoClickListener);
		}
	}
	
	/**
	 * 通过指定的界面和用户id来初始化聊天视图，此后，界面会收发指定用户id的消息
	 * @param activity 界面
	 * @param customUserID 聊天对象的用户id
	 */
	public IMChatView(Activity activity, String customUserID) {
		super(activity);
		this.setCustomUserID(customUserID);
	}
	
	/**
	 * 设置聊天对象的用户id，可多次调用以更换聊天对象
	 */
	public void setCustomUserID(String customUserID) {
		// 参数检查
		if(!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			// An illegal ID throws before any field is assigned, leaving the previous peer,
			// history and listeners unchanged.
			Log.e("im", "!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			throw new RuntimeException(IMParamJudge.getLastError());
		} else {
			mCustomUserID = customUserID;
		}
		
		// 得到当前用户的聊天记录，可能为null
		mUserChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().
				getUserChatMsgHistory(mCustomUserID);
		// Without a history the method stops here, after mCustomUserID has already changed. The
		// adapter, title, observer and bitmap listener are then left as they were.
		if(mUserChatMsgHistory == null) {
			Log.e("im", "mUserChatMsgHistory == null");
			return;
		}

		// The adapter is built only once, from the base view's settings; later calls only retarget
		// it to the new peer.
		if(mAdapter == null) {
			mAdapter = new ChatMsgAdapter(this, mActivityReference.get(),
					mGifEmotionUtils, mIDs, mUserNameVisible, mUserMainPhotoVisible,
					mUserMainPhotoCornerRadius, mOnChatViewTouchListener, mCustomUserID);
			mListView.setAdapter(mAdapter);
			// Scrolls to the newest message, which sits at the last list position.
			mListView.setSelection(mAdapter.getCount() - 1);
		} else {
			((ChatMsgAdapter) mAdapter).setCustomUserID(mCustomUserID);
		}
		
		// 标题栏设置
    	if(mTitleBarVisible) {
    		if(mTitleTextView != null && mCustomUserID != null) {
    			// 标题不能取太多字符
    			String cutRecvID = mCustomUserID.length() > 19 ? mCustomUserID.substring(0, 19) : mCustomUserID;
    			// A nickname, if one exists, is shown uncut; otherwise a 25-character ID shows
    			// only its first 19 characters.
    			if(IMSDKNickname.get(mCustomUserID) != null) {
        			mTitleTextView.setText(IMSDKNickname.get(mCustomUserID));
    			} else {
        			mTitleTextView.setText(cutRecvID);
    			}
    		}
    	}
		
		/**
		 * 添加观察者对象，监听新的聊天消息；先移除上一个聊天对象的观察者
		 */
		DTNotificationCenter.getInstance().removeObserver(mNewMsgObserver);
		// Each notification on this history's new-message key refreshes the whole list and jumps
		// to the bottom. The previous peer's observer is removed just above, so this call leaves
		// only the current one registered.
		mNewMsgObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if(mAdapter == null) {
					Log.e("im", "mAdapter == null");
					return;
				}
				// 刷新列表并滚动到最后一条
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		};
		DTNotificationCenter.getInstance().addObserver(mUserChatMsgHistory.getNewMsgNotificationKey(), mNewMsgObserver);
		
		// 图片接收的进度与结果
		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
			// Progress for other peers is dropped. For this peer, the decoded message ID is looked
			// up in photoPositions to find the item whose overlay and percentage label are shown.
			@Override
			public void onReceiveBitmapProgress(double percent, String customUserID, String messageID, long receiveTime) {
				if(mCustomUserID == null) return; // 未设置聊天对象的用户id
				
				if(!mCustomUserID.equals(customUserID)) return; // 收到的进度不是本对象的，忽略
				
				if(mAdapter != null) {
					// The adapter's photoPositions maps the decoded message ID to a list position. The list is
					// in reverse history order, so position p is history index count-1-p; with 5
					// messages, position 0 is index 4.
					Integer position = (Integer) mAdapter.photoPositions.get(DTTool.getUnsecretIntValue(messageID)); // 根据图片id找到列表中的位置
					if(position == null) return; // 找不到位置，忽略
					
					final IMUserMsg userMsg = mUserChatMsgHistory.getUserMsg(mUserChatMsgHistory.getCount() - 1 - position);
					// 根据位置找到item布局
					View itemView = getViewByPosition(position, mListView);
					
					// 如果是图片类型
					if(userMsg.mUserMsgType != null && userMsg.mUserMsgType.equals(IMUserMsg.UserMsgType.Photo)) {
						// Received photos are in the left bubble: progress uses mIDs entries 8 and 9,
						// as completion does.
						TextView num = (TextView) itemView.findViewById(mIDs.get(8));
						View transparentLayout = itemView.findViewById(mIDs.get(9));
						transparentLayout.setVisibility(View.VISIBLE);
						num.setVisibility(View.VISIBLE);
						// percent is a fraction from 0 to 1, shown truncated: 0.429 shows as "42%".
						num.setText(((int)(percent * 100)) + "%");
					}
				}
			}
			
			// Left empty, so the arrival of a photo message changes nothing in the list here.
			@Override
			public void onReceiveBitmapMessage(String customUserID, String messageID, long receiveTime) {
				// 暂时不实现
			}
			
			// Hides the progress overlay and label and sizes the photo view to the bitmap's pixel
			// size; a 240x320 bitmap makes the view 240 wide and 320 high. Unlike the progress
			// callback, this path does not compare customUserID and relies on the photoPositions
			// lookup alone.
			@Override
			public void onReceiveBitmap(Bitmap bitmap, String customUserID, String messageID, long sendTime) {
				if(mAdapter != null) {
					Integer position = (Integer) mAdapter.photoPositions.get(DTTool.getUnsecretIntValue(messageID)); // 根据图片id找到列表中的位置
					if(position == null) return; // 找不到位置，忽略
					

					final IMUserMsg userMsg = mUserChatMsgHistory.getUserMsg(mUserChatMsgHistory.getCount() - 1 - position);
					// 根据位置找到item布局
					View itemView = getViewByPosition(position, mListView);
					
					// 如果是图片类型
					if(userMsg.mUserMsgType != null && userMsg.mUserMsgType.equals(IMUserMsg.UserMsgType.Photo)) {
						TextView num = (TextView) itemView.findViewById(mIDs.get(8));
						View transparentLayout = itemView.findViewById(mIDs.get(9));
						transparentLayout.setVisibility(View.GONE);
						num.setVisibility(View.GONE);
						ImageView photoView = (ImageView) itemView.findViewById(mIDs.get(10));
						RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) photoView.getLayoutParams();
						params.height = bitmap.getHeight();
						params.width = bitmap.getWidth();
						photoView.setLayoutParams(params);
						photoView.setImageBitmap(bitmap);
					}
				}
			}
		});
	}
	
	/**
	 * The new-message observer is held by the notification center only while the view is shown.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-registers for the current history; skipped when no peer history was found.
		if(mUserChatMsgHistory != null) {
			DTNotificationCenter.getInstance().addObserver(mUserChatMsgHistory.getNewMsgNotificationKey(), mNewMsgObserver);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing here stops the notification center from calling into a view that is no longer
		// attached.
		DTNotificationCenter.getInstance().removeObserver(mNewMsgObserver);
	}
	
	/**
	 * 回调：发送文本
	 */
	@Override
	protected boolean onSendText(String sendText) {
		// Customer-service chats need app info to be initialised and a non-zero service UID. While
		// app info is still initialising, a heartbeat notification is posted and the send is
		// refused.
		if(mCustomUserID.equals("#CustomerService")) { // 发给客服
			if(!IMPrivateMyself.getInstance().getAppInfoInitedInFact()) { // app信息还未初始化完成
				Toast.makeText(mActivityReference.get(), "正在初始化", Toast.LENGTH_SHORT).show();
				DTNotificationCenter.getInstance().postNotification("heartbeat");
				return false;
			}
			// A UID of 0 is treated as the service not being enabled for this app.
			if(IMAppSettings.getInstance().mCustomerServiceUID == 0) {
				Toast.makeText(mActivityReference.get(), "当前app未开通客服功能", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		// 限频设置
		if(IMMyself.getLastSendTextTimeMillis() != 0 && System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis() < 1000) {
			// A send within 1000 ms of the previous one is refused; 400 ms later returns false. A
			// last-send time of 0 skips the check.
			return false;
		}
		
		// Returning true only means the send was started; the outcome arrives later through this
		// listener.
		IMMyself.sendText(mCustomUserID, sendText, 10L, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(String error) {
				// Only the error string "102" is shown to the user; any other failure is only
				// logged.
				if(error != null && error.equals("102")) {
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				} else {
					Log.e("im", "error");
				}
			}
		});
		return true;
	}
	
	/*
	 * 回调：发送图片
	 */
	@Override
	protected void onSendBitmap(Bitmap sendBitmap) {
		// Bitmaps get no throttle or customer-service check, and their progress callbacks are
		// ignored.
		IMMyself.sendBitmap(sendBitmap, mCustomUserID, 30L, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(double percent) {
				
			}

			@Override
			public void onFailure(String error) {
				if(error != null && error.equals("102")) {
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * 获取主线程的handler
	 */
	@Override
	public Handler getHandler() {
		// Double-checked creation. The activity must still be reachable through the weak reference
		// on the first call, since its main looper is used.
		if(mHandler == null) {
			synchronized(this) {
				if(mHandler == null)
					mHandler = new IMChatViewHandler(this,
							mActivityReference.get(), mActivityReference.get().getMainLooper());
			}
		}
		return mHandler;
	}
	
	/**
	 * 处理主线程消息
	 */
	@Override
	public void processHandlerMessage(Message msg) {
		// Only classical-emotion sends are handled; every other message code is ignored.
		switch(msg.what) {
		case MSG_SEND_CLASSICAL_EMOTION:
			showNormalMsg((String) msg.obj);
			break;
		default:
			break;
		}
	}
	
    /**
     * GIF表情转动
     * @param first 起始位置（包含）
     * @param last 结束位置（包含）
     */
	@Override
    protected void onUpdateScreenGif(int first, int last) {
        // Both bounds are inclusive: first=2, last=4 visits 2, 3 and 4.
        for(int i = first; i <= last; i++) {
        	IMUserMsg userMsg = mUserChatMsgHistory.getUserMsg(mUserChatMsgHistory.getCount() - 1 - i);
        	// A missing message stops the whole pass, not just this position.
        	if(userMsg == null) {
        		Log.e("im", "userMsg == null");
        		return;
        	}
        	if(!(userMsg instanceof IMUserMsg)) {
        		Log.e("im", "!(userMsg instanceof IMUserMsg)");
        		return;
        	}
        	if(userMsg.mUserMsgType == IMUserMsg.UserMsgType.Normal) {
        		if(userMsg.mContent.indexOf("}") == -1 || userMsg.mContent.indexOf("{") == -1) { // 不同时含有{和}的消息没有表情，跳过
            		continue;
        		}
        		
	        	View itemView = getViewByPosition(i, mListView);
	        	// When no view comes back for the position, that message is skipped.
	        	if(itemView != null) {
	            	int textBarID;
	            	if(userMsg.mIsRecv) { // 收到的消息与发出的消息使用不同的文本控件
	            		textBarID = mIDs.get(6);
	            	} else {
	            		textBarID = mIDs.get(14);
	            	}
                    TextView txtBar = (TextView) itemView.findViewById(textBarID);
                    // Animated emoticons are drawn into the chosen text view, driven by the
                    // current value of mHandler.
                    mGifEmotionUtils.applyEmoticons(txtBar, userMsg.mContent, mHandler);
	        	}
        	}
        }
    }
    
    /**
     * 开始录音发送给指定用户
     */
	@Override
	protected boolean onStartRecording() {
        // Returns whatever the audio sender reports about starting a recording for the current
        // peer.
        return IMAudioSender.getInstance().startRecordingToUser(mCustomUserID);
	}
	
	/**
	 * 清除与该用户的未读消息计数
	 */
	@Override
	protected void clearUnreadChatMessage() {
		IMMyselfRecentContacts.clearUnreadChatMessage(mCustomUserID);
	}
	
    /**
     * 设置标题栏是否可见，并更新标题
     */
	@Override
    public void setTitleBarVisible(boolean titleBarVisible) {
		// Applies the same title rule as setCustomUserID: the nickname first, else the ID cut to
		// 19 characters.
		super.setTitleBarVisible(titleBarVisible);

    	if(mTitleBarVisible) {
    		if(mTitleTextView != null && mCustomUserID != null) {
    			// 标题不能取太多字符
    			String cutRecvID = mCustomUserID.length() > 19 ? mCustomUserID.substring(0, 19) : mCustomUserID;
    			if(IMSDKNickname.get(mCustomUserID) != null) {
        			mTitleTextView.setText(IMSDKNickname.get(mCustomUserID));
    			} else {
        			mTitleTextView.setText(cutRecvID);
    			}
    		}
    	}
    }

	/**
	 * 持有弱引用的主线程Handler
	 */
	static class IMChatViewHandler extends Handler {
		/**
		 * Weak references let queued messages outlive the view and activity without keeping them
		 * alive.
		 */
		private final WeakReference<IMChatView> mChatViewReference;
		
		private final WeakReference<Activity> mActivityReference;

		public IMChatViewHandler(IMChatView chatView, Activity activity, Looper looper) {
			super(looper);
			mChatViewReference = new WeakReference<IMChatView>(chatView);
			mActivityReference = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once either the activity or the view has been collected.
			if(mActivityReference.get() == null) return;
			if(mChatViewReference.get() == null) return;
			
			mChatViewReference.get().processHandlerMessage(msg);
		}
	}
	
	/**
	 * Receives the tapped view and a user ID; it is handed to the adapter through
	 * setOnHeadPhotoClickListener.
	 */
	public interface OnHeadPhotoClickListener {
		public void onClick(View view, String customUserID);
	}
}
