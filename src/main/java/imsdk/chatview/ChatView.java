/*
 * A chat screen built on FrameLayout that an app subclasses to supply sending, recording and
 * unread-count behaviour through the abstract hooks. It inflates its own layout, finds its
 * controls by resource names at runtime, and keeps the input area in one state at a time: text,
 * emoticon panel, "plus" panel, audio or nothing. Button clicks, the back key, touches on the list
 * or edit field, and view measuring all move mInputState and the footer visibility together.
 * Emoticon picks come back as Handler messages on the main looper and are turned into ImageSpans
 * in the edit field. Photo picking and capture finish in onActivityResult, which the host must
 * forward, and end in onSendBitmap.
 */
package imsdk.chatview;

import am.imsdk.emoji.cache.GifCacheLoader;
import am.imsdk.t.DTLog;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.chat.ChatImageAdapter;
import imsdk.emoticon.EmoticonPanel;
import imsdk.emoticon.EmoticonSpanner;
import imsdk.storage.DimenUtils;
import imsdk.storage.FilePathUtils;
import imsdk.storage.ImageFileUtils;
import imsdk.storage.ResourceUtil;
import imsdk.views.IMResizeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses implement onSendText, onSendBitmap, onStartRecording, clearUnreadChatMessage and
 * onUpdateScreenGif. The footer view holds either the emoticon pager or the plus content, and
 * which one is showing is tracked only through mInputState, so any code that changes footer
 * visibility must also update that field.
 */
public abstract class ChatView extends FrameLayout implements View.OnClickListener, VoiceRecordDialog.VoiceRecordListener
{
	/** 请求码[选择图片] */
	protected static final int CHOOSE_PHOTO = 0;
	/** 请求码[拍照] */
	protected static final int TAKE_PHOTO = 1;

	/**
	 * Holds the view and its Activity only through weak references, so messages still queued do
	 * not keep either alive. A message is dropped unless both are still reachable.
	 */
	public static final class MessageHandler extends Handler
	{
		private WeakReference<ChatView> chatViewRef = null;
		private WeakReference<Activity> activityRef = null;

		public MessageHandler(ChatView chatView, Activity activity, Looper looper)
		{
			super(looper);
			this.chatViewRef = new WeakReference<ChatView>(chatView);
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (activityRef.get() == null)
				return;
			if (chatViewRef.get() == null)
				return;
			chatViewRef.get().processHandlerMessage(msg);
		}
	}

	/** 当前 Activity 上下文对象，若释放，则赋值为 null */
	protected WeakReference<Activity> mActivityReference = null;

	/** 请求码[选择图片] kitkat */
	protected static final int CHOOSE_PHOTO_KITKAT = 2;

	/** 点击输入框表情按钮后发出的表情标记 */
	public static final int MSG_SEND_EMOTION = 4;

	/** handler 发送消息 标记[发送传统表情，经典表情] */
	public static final int MSG_SEND_CLASSICAL_EMOTION = 5;

	/** 控件 ID 集 */
	protected ArrayList<Integer> mIDs = null;

	/** 输入法框架，用于处理输入法事件 */
	protected InputMethodManager mInputMethodManager = null;

	/** 输入状态 */
	protected final int INPUT_STATE_NOTHING = 0;
	protected final int INPUT_STATE_TEXT = 1;
	protected final int INPUT_STATE_FACE = 2;
	protected final int INPUT_STATE_AUDIO = 3;
	protected final int INPUT_STATE_PLUS = 10;
	/**
	 * Starts in INPUT_STATE_TEXT. INPUT_STATE_PLUS is 10 rather than 4; only equality tests are
	 * made on these values, so the gap has no effect on behaviour.
	 */
	protected int mInputState = INPUT_STATE_TEXT;

	/** 聊天窗口标题栏是否显示 */
	protected boolean mTitleBarVisible = false;

	/** 聊天消息列表组件 */
	protected ListView mListView = null;

	/** 聊天消息列表组件适配器 */
	protected ChatImageAdapter mAdapter = null;
	
	/**
	 * The listener is kept and called from onRightTitleBarBtnClick; passing null makes clicks on
	 * the right title button do nothing.
	 */
	public void setOnRightTitleBarClickListener(View.OnClickListener l){
		mRightTitleBarlistener = l;
	}
	
	protected View.OnClickListener mRightTitleBarlistener = null;

	/**
	 * If the Activity has already been released, only the flag is stored and the title bar view is
	 * left unchanged.
	 */
	public void setTitleBarVisible(boolean visible)
	{
		if (mActivityReference.get() ==null)
		{
			mTitleBarVisible = visible;
			return;
		}
		
		if (visible)
		{
			findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.GONE);
		}

		mTitleBarVisible = visible;
	}
	
	public boolean isTitleBarVisible()
	{
		return mTitleBarVisible;
	}
	
	/**
	 * Both right-title setters also make the button visible, so calling either one shows the
	 * button even if the layout hides it by default.
	 */
	public void setRightTitleBarBackground(int resId)
	{
		if (mTitleRightBtn != null)
		{
			mTitleRightBtn.setVisibility(View.VISIBLE);
			mTitleRightBtn.setBackgroundResource(resId);
		}
	}
	
	public void setRightTitleBarText(String text)
	{
		if (mTitleRightBtn != null)
		{
			mTitleRightBtn.setVisibility(View.VISIBLE);
			mTitleRightBtn.setText(text);
		}
	}

	/** 聊天窗口聊天头像是否显示|是否可点击(查看大图) */
	protected boolean mUserMainPhotoVisible = false;
	
	/** 用户头像显示圆角半径 */
	protected int mUserMainPhotoCornerRadius = 0;

	/**
	 * The flag is stored here as well as pushed to the adapter, so a value set before an adapter
	 * exists is still kept on the view.
	 */
	public void setUserMainPhotoVisible(boolean visible)
	{
		mUserMainPhotoVisible = visible;
		if (mAdapter != null)
			mAdapter.setUserMainPhotoVisible(visible);
	}

	public boolean isUserMainPhotoVisible()
	{
		return mUserMainPhotoVisible;
	}
	
	public void setUserMainPhotoCornerRadius(int radius)
	{
		this.mUserMainPhotoCornerRadius = radius;
		if (mAdapter != null)
			mAdapter.setUserMainPhotoCornerRadius(radius);
	}
	
	public int getUserMainPhotoCornerRadius()
	{
		return mUserMainPhotoCornerRadius;
	}

	/** 聊天窗口聊天用户名称是否显示|是否可点击(...) */
	protected boolean mUserNameVisible = false;

	public void setUserNameVisible(boolean visible)
	{
		mUserNameVisible = visible;
		if (mAdapter != null)
			mAdapter.setUserNameVisible(visible);
	}

	public boolean isUserNameVisible()
	{
		return mUserNameVisible;
	}

	/** 标题布局控件-返回按钮 */
	protected ImageButton mBackBtn = null;
	/** 标题布局控件-标题 */
	protected TextView mTitleTextView = null;
	/** 标题布局控件-标题右上角 */
	protected Button mTitleRightBtn = null;
	/** 标题布局控件-发送消息 | 切换输入方式(语音) */
	protected ImageButton mSendOrAudioSwitchBtn = null;

	/** 聊天 -消息输入框 */
	protected EditText mContentEditText = null;
	/** 语音 -录音按钮 */
	protected Button mRecordBtn = null;
	/** 语音 -录音对话框 */
	protected VoiceRecordDialog mVoiceRecordDialog = null;

	/** 输入 -表情按钮 */
	protected ImageButton mFaceBtn = null;
	/** 输入 -更多按钮 */
	protected ImageButton mPlusBtn = null;

	/** Footer 容器 */
	protected View mFooterView = null;
	/** 表情滚动页面 */
	protected ViewPager mFacesViewPager = null;
	/** 表情滚动页面当前浏览页面指示器容器 */
	protected View mFacesViewPagerIndexPanel = null;
	/** 表情管理器 */
	protected EmoticonPanel mEmotionManager = null;
	/** 更多相关功能布局 */
	protected View mPlusContentView = null;
	/** 更多 -选择图片按钮 */
	protected ImageButton mChoosePhotoBtn = null;
	/** 更多 -拍照按钮 */
	protected ImageButton mTakePhotoBtn = null;
	/** 修复键盘和软键盘与界面的关系 */
	protected IMResizeLayout mResizeLayout = null;
	
	public ChatView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Reads five custom attributes whose styleable ids are looked up by name through ResourceUtil
	 * rather than taken from generated R fields. Field initializers have already run before this
	 * body, so each attribute that is absent keeps its declared default.
	 */
	public ChatView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Only an Activity is accepted, because the view later uses it to finish, set results,
		// change the soft-input mode and start the photo pickers.
		if (!(context instanceof Activity))
			throw new RuntimeException("context 上下文对象必须为 Activity 类型， 比如： MainActivity.this");
		mActivityReference = new WeakReference<Activity>((Activity) context);
		
		TypedArray ta = null;
		try {
			ta = context.obtainStyledAttributes(attrs, ResourceUtil.getResIds(mActivityReference.get(), new String[]{"IMChatView_max_gif_count_in_message",
																"IMChatView_title_bar_visible",
																"IMChatView_user_name_visible",
																"IMChatView_main_photo_visible",
																"IMChatView_main_photo_corner_radius"}));
			// A missing attribute, or one that is zero or negative, falls back to 9. For example,
			// a value of 0 in XML gives mMaxGifCountInMessage = 9.
			final int defaultIntValue = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
			int indexMaxGifCountInMessage = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_max_gif_count_in_message");
			if (ta.hasValue(indexMaxGifCountInMessage))
			{
				mMaxGifCountInMessage = ta.getInteger(indexMaxGifCountInMessage, defaultIntValue);
				if (mMaxGifCountInMessage <= 0)
					mMaxGifCountInMessage = defaultIntValue;
			}
			else
			{
				mMaxGifCountInMessage = defaultIntValue;
			}
			
			int index = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_title_bar_visible");
			if (ta.hasValue(index))
				mTitleBarVisible = ta.getBoolean(index, mTitleBarVisible);
			
			index = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_main_photo_visible");
			if (ta.hasValue(index))
				mUserMainPhotoVisible = ta.getBoolean(index, mUserMainPhotoVisible);
			
			index = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_user_name_visible");
			if (ta.hasValue(index))
				mUserNameVisible = ta.getBoolean(index, mUserNameVisible);
			
			index = ResourceUtil.getResId(mActivityReference.get(), "styleable", "IMChatView_main_photo_corner_radius");
			if (ta.hasValue(index))
				mUserMainPhotoCornerRadius = ta.getDimensionPixelSize(index, mUserMainPhotoCornerRadius);
		} finally
		{
			// The TypedArray is recycled in finally, so it is returned even if a lookup throws
			// partway through.
			if (ta != null)
				ta.recycle();
		}

		// initViews must run before addListeners, because the listeners are attached to controls
		// that initViews looks up.
		initViews(context);
		addListeners();
	}

	/**
	 * Builds the view from code with no XML attributes, so every setting keeps its field default
	 * (no title bar, no photo, no user name, corner radius 0, up to 9 GIFs).
	 */
	public ChatView(Activity activity)
	{
		super(activity);
		if (activity == null)
		{
			Log.e("im", "activity == null");
			throw new RuntimeException("context不能为null");
		}
		else if (!(activity instanceof Activity))
		{
			Log.e("im", "!(activity instanceof Activity)");
			throw new RuntimeException("context必须为Activity 如:MainActivity.this");
		}

		initViews(activity);
		addListeners();
	}

	/**
	 * Rejects zero or negative counts. When the spanner already exists, the new limit is also
	 * passed to it as its threshold.
	 */
	public void setMaxGifCountInMessage(int count)
	{
		if (count <= 0)
			throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");
		
		if (mGifEmotionUtils != null)
			mGifEmotionUtils.setThreshold(count);
		mMaxGifCountInMessage = count;
	}
	
	public int getMaxGifCountInMessage()
	{
		return mMaxGifCountInMessage;
	}
	
	/** 单条消息中最多显示的 GIF 表情数量 */
	protected int mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	protected static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;

	protected EmoticonSpanner mGifEmotionUtils = null;

	public static interface OnChatViewTouchListener
	{
		public void onTouched(View v);
	}

	/** 布局点击监听器 */
	protected OnChatViewTouchListener mOnChatViewTouchListener = new OnChatViewTouchListener()
	{
		@Override
		public void onTouched(View v)
		{
			switch (mInputState)
			{
				case INPUT_STATE_TEXT:
					// 隐藏软键盘
					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					break;
				case INPUT_STATE_FACE:
					// 释放表情面板
					mEmotionManager.release();
					
				case INPUT_STATE_PLUS:
					// 将输入面板隐藏
					mFooterView.setVisibility(GONE);
					mInputState = INPUT_STATE_NOTHING;
					break;
					
				case INPUT_STATE_NOTHING:
				case INPUT_STATE_AUDIO:
					break;
			}
		}
	};

	/**
	 * Builds a fixed-position table of resource ids, and other methods read it by index. Index 0
	 * is the chat item layout, 1 and 2 are the system item views, 3 to 10 are the left item views,
	 * 11 to 19 are the right item views, 20 and 21 are the left and right item roots, 24 to 31 are
	 * the controls, and 32 is the image layout. Inserting or removing an entry shifts every later
	 * index.
	 */
	protected void initIDs()
	{
		// If the Activity is gone, mIDs stays null, and a later initCtrls or onClick that reads it
		// would fail.
		if (mActivityReference.get() == null)
			return;
		
		mIDs = new ArrayList<Integer>();
		
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "layout", "im_chatview_item_chatting"));

		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_system"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_system_content"));
		
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_userhead"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_addon"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_username"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left_content"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image_root"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image_progress"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image_mask"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_left_image"));
		
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_userhead"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_addon"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_username"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_content"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image_root"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image_progress"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image_mask"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "content_right_image"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right_progress"));
		
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_left"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "chatting_item_right"));
		
		// The two zero entries fill indices 22 and 23, so the control ids that follow start at 24,
		// as initCtrls and onClick expect.
		mIDs.add(0);
		mIDs.add(0);

		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_sendoraudioswtich"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_back"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_plus"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_face"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_choosephoto"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_takephoto"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebarright"));
		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_root"));

		mIDs.add(ResourceUtil.getResId(mActivityReference.get(), "layout", "im_chatview_image"));
	}

	/**
	 * Depends on initIDs having filled mIDs, because several controls are found through the index
	 * table (24 to 31). The title bar visibility is applied from the flag that the constructor
	 * read from the attributes.
	 */
	protected void initCtrls()
	{
		if (mTitleBarVisible)
			findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
		else
			findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_titlebar")).setVisibility(View.GONE);
		
		mBackBtn = (ImageButton) findViewById(mIDs.get(25));
		
		mTitleTextView = (TextView) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_title"));
		mTitleRightBtn = (Button) findViewById(mIDs.get(30));
		
		mListView = (ListView) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_listview"));

		mFaceBtn = (ImageButton) findViewById(mIDs.get(27));
		mPlusBtn = (ImageButton) findViewById(mIDs.get(26));
		mContentEditText = (EditText) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_edittext"));
		mContentEditText.requestFocus();
		mSendOrAudioSwitchBtn = (ImageButton) findViewById(mIDs.get(24));
		mRecordBtn = (Button) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_record"));

		mFooterView = this.findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_footer"));
		mFacesViewPager = (ViewPager) findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_facesviewpager"));
		mFacesViewPagerIndexPanel = findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_facesindexpanel"));
		mPlusContentView = findViewById(ResourceUtil.getResId(mActivityReference.get(), "id", "imchatview_pluscontent"));
		mChoosePhotoBtn = (ImageButton) findViewById(mIDs.get(28));
		mTakePhotoBtn = (ImageButton) findViewById(mIDs.get(29));
		
		mResizeLayout = (IMResizeLayout) findViewById(mIDs.get(31));
		// Learns the soft keyboard's height from layout shrinks. When t drops below oldt and
		// neither old value is 0, the difference is stored; for example, oldt 1800 and t 1100 give
		// 700. The footer is then resized to match.
		mResizeLayout.setOnResizeListener(new IMResizeLayout.OnResizeListener()
		{	
			@Override
			public void OnResize(int l, int t, int oldl, int oldt)
			{
				// Once the stored height is above 208dp, later resizes are ignored, so only the
				// first large height measured is kept.
				if (mKeyboardHeight > DimenUtils.dpToPx(mActivityReference.get(), 208))
					return;
				if (oldl != 0 && oldt != 0 && t < oldt)
				{
					mKeyboardHeight = (oldt - t);
					resetFooterViewHeight();
				}
			}
		});
	}

	/**
	 * Makes the footer the same height as the keyboard, so the emoticon or plus panel takes the
	 * keyboard's place on screen. If no height has been measured yet, 208dp is used.
	 */
	protected void resetFooterViewHeight()
	{
		if (mKeyboardHeight <= 0)
			mKeyboardHeight = DimenUtils.dpToPx(mActivityReference.get(), 208);

		ViewGroup.LayoutParams params = mFooterView.getLayoutParams();
		params.height = mKeyboardHeight;
		mFooterView.setLayoutParams(params);

		int pagerIndexViewHeight = DimenUtils.dpToPx(mActivityReference.get(), 32);
		// Worked example with a 624px keyboard, 32dp = 96px and an index panel 60px high:
		// remaining = 624 - 288 - 60 = 276, itemHeight = (int)(276*0.382/2.764) = 38 and itemWidth
		// = 61. The pager is then set to 38*3 + 96*3 = 402px, and the footer gets 61px of top
		// padding.
		int emotionPanelRemainingHeight = mKeyboardHeight - pagerIndexViewHeight * 3 - mFacesViewPagerIndexPanel.getLayoutParams().height;
		
		int itemHeight = (int)(emotionPanelRemainingHeight*0.382/2.764);
		int itemWidth = (int)(emotionPanelRemainingHeight*0.618/2.764);
		
		params = mFacesViewPager.getLayoutParams();
		params.height = itemHeight * 3 + pagerIndexViewHeight * 3;
		mFacesViewPager.setLayoutParams(params);
		mFooterView.setPadding(0, itemWidth, 0, 0);
	}

	protected void initListeners()
	{
		mSendOrAudioSwitchBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mPlusBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mChoosePhotoBtn.setOnClickListener(this);
		mTakePhotoBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
	}

	/**
	 * Order matters here. The layout must be inflated before initIDs and initCtrls look up views.
	 * The emoticon panel is given this view's Handler, which getHandler creates here, so emoticon
	 * picks reach processHandlerMessage. The spanner is created with the GIF limit the constructor
	 * has already settled.
	 */
	protected void initViews(Context context)
	{
		mActivityReference = new WeakReference<Activity>((Activity) context);
		ImageFileUtils.setContext(mActivityReference.get());
		
		LayoutInflater.from(context).inflate(ResourceUtil.getResId(context, "layout", "im_chatview"), this);
		
		initIDs();

		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		initCtrls();
		initListeners();

		mVoiceRecordDialog = new VoiceRecordDialog(mActivityReference.get(), this);

		// 表情管理器
		mEmotionManager = new EmoticonPanel(mActivityReference.get(), mFacesViewPager, mFacesViewPagerIndexPanel, getHandler());
		
		mGifEmotionUtils = new EmoticonSpanner(mMaxGifCountInMessage);
	}

	/** 键盘高度 */
	protected int mKeyboardHeight = 0;

	protected int mLastHeightMeasureSpec = 0;

	/**
	 * MeasureSpec values pack the mode in the top bits and the size in the rest, so with the same
	 * mode a smaller spec means a smaller height. A shrink, such as the keyboard opening under
	 * ADJUST_RESIZE, releases the emoticon panel and hides the footer. mInputState is not changed
	 * here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mLastHeightMeasureSpec > heightMeasureSpec)
		{
			mEmotionManager.release();
			mFooterView.setVisibility(GONE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mLastHeightMeasureSpec = heightMeasureSpec;
	}

	/** 设置显示标题 */
	public void setTitle(String title)
	{
		mTitleTextView.setText(title);
	}

	/** 获取聊天室标题 */
	protected String getChatRoomTitle()
	{
		return mTitleTextView.getText().toString();
	}

	/**
	 * Matches the clicked id against the index table. Indices 24 to 30 are the controls wired in
	 * initListeners. The branches for 31 (root) and for the avatar and addon ids (3, 11, 12)
	 * currently do nothing.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		// 标题布局-发送消息 | 切换输入方式
		if (id == mIDs.get(24))
			this.onSendOrSwithAudioBtnClick(v);
		else
			// 标题布局-返回按钮
			if (id == mIDs.get(25))
				this.onBackBtnClick(v);
			else
				// 更多 -按钮
				if (id == mIDs.get(26))
					this.onPlusBtnClick(v);
				else
					// 输入 -表情按钮
					if (id == mIDs.get(27))
						this.onFaceBtnClick(v);
					else
						// 更多 -选择图片按钮
						if (id == mIDs.get(28))
							this.onChoicePhotoBtnClick(v);
						//更多 -拍照按钮
						else if (id == mIDs.get(29))
							this.onTakePhotoBtnClick(v);
						//标题布局-标题右上角按钮
						else if (id == mIDs.get(30))
							this.onRightTitleBarBtnClick(v);
						//修复键盘和软键盘与界面的关系
						else if (id == mIDs.get(31))
						{
							
						}
		
		if (id == mIDs.get(3))	//左侧头像
		{
			
		}
		else if (id == mIDs.get(11)) //右侧头像
		{
			
		}
		else if (id == mIDs.get(12)) //右侧附加
		{
			
		}
	}

	/** 发送文本消息，返回 true 表示发送成功 */
	protected abstract boolean onSendText(String text);

	/** 标题布局-消息发送|切换到语音按钮 */
	protected void onSendOrSwithAudioBtnClick(View v)
	{
		// 提取欲发送消息文本框中的文字内容
		String content = mContentEditText.getText().toString();
		// A non-empty field sends its text. The field, and the cached span builder, are cleared
		// only when onSendText returns true, so a failed send keeps the draft. An empty field
		// makes the same button switch between text and voice input.
		if (content.length() > 0)
		{
			if (onSendText(content))
			{
				mContentEditText.setText("");
				mBuilder = null;
			}
		}
		else
		{
			// 切换语音
			this.onSwitchAudioBtnClick(v);
		}
	}
	
	/**
	 * Hides the keyboard, then finishes the Activity with whatever setResult stored. With no
	 * setResult call the result code is 0 and the data is null.
	 */
	protected void onBackBtnClick(View v)
	{
		mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		mActivityReference.get().setResult(mResultCode, mData);
		mActivityReference.get().finish();
	}

	/** 输入 -更多按钮 */
	protected void onPlusBtnClick(View v)
	{
		// A second tap on the plus button closes the panel. Every other state opens the plus
		// content in the footer and ends in PLUS.
		if (INPUT_STATE_PLUS == mInputState)
		{
			mFooterView.setVisibility(GONE);
			mInputState = INPUT_STATE_NOTHING;
			return;
		}
		
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING:
				mFooterView.setVisibility(View.VISIBLE);
				mFacesViewPager.setVisibility(View.GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
				break;
				
			case INPUT_STATE_TEXT:
				// 显示面板
				mFooterView.setVisibility(View.VISIBLE);
				mFacesViewPager.setVisibility(GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
				// Switching to ADJUST_PAN before hiding the keyboard keeps the window from
				// resizing back. The footer is then sized to the keyboard height so the panel
				// takes its place.
				mActivityReference.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				this.resetFooterViewHeight();
				// 隐藏软键盘
				mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
				break;
				
			case INPUT_STATE_FACE:
				// 释放表情面板
				mEmotionManager.release();
				
				mFacesViewPager.setVisibility(GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
				break;
				
			// Goes through onSwitchAudioBtnClick first so the record button is swapped back for
			// the edit field (state becomes TEXT). The footer is then shown and the state is
			// overwritten with PLUS.
			case INPUT_STATE_AUDIO:
				// 切换为文本
				this.onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
				
				mFooterView.setVisibility(View.VISIBLE);
				mFacesViewPager.setVisibility(GONE);
				mPlusContentView.setVisibility(View.VISIBLE);
				break;
				
			case INPUT_STATE_PLUS:
				Log.e("im", "mInputState=INPUT_STATE_PLUS");
				break;
				
			default:
				Log.e("im", "mInputState=" + mInputState);
				break;
		}
		
		mInputState = INPUT_STATE_PLUS;
	}

	/** 输入 -表情按钮 */
	protected void onFaceBtnClick(View v)
	{
		// A second tap on the face button releases the emoticon panel and closes the footer.
		if (mInputState == INPUT_STATE_FACE)
		{
			mEmotionManager.release();
			
			mFooterView.setVisibility(GONE);
			mInputState = INPUT_STATE_NOTHING;
			return;
		}
		
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING:
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
				break;
				
			case INPUT_STATE_TEXT:
				// 显示面板
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
				mActivityReference.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				this.resetFooterViewHeight();

				// 隐藏软键盘
				mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
				break;
				
			case INPUT_STATE_FACE:
				Log.e("im", "mInputState=INPUT_STATE_FACE");
				break;
				
			case INPUT_STATE_AUDIO:
				// 切换为文本
				this.onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
				
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
				break;
				
			case INPUT_STATE_PLUS:
				// 显示面板
				mPlusContentView.setVisibility(View.GONE);
				mFacesViewPager.setVisibility(View.VISIBLE);
				mFooterView.setVisibility(View.VISIBLE);
				break;
				
			default:
				Log.e("im", "mInputState=" + mInputState);
				break;
		}
		
		// 设置显示面板
		mEmotionManager.show();

		mInputState = INPUT_STATE_FACE;

		// Clearing the builder makes the next emoticon inserted mid-text rescan the whole field in
		// replace(), instead of patching spans that may be stale.
		mBuilder = null;
	}

	/** 更多 -选择图片按钮 */
	protected void onChoicePhotoBtnClick(View v)
	{
        // On KitKat and later a separate request code is used, so onActivityResult resolves the
        // returned document Uri to a file path by its provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ImageFileUtils.pickImage(mActivityReference.get(), CHOOSE_PHOTO_KITKAT);
        else
            ImageFileUtils.pickImage(mActivityReference.get(), CHOOSE_PHOTO);
	}

	/** 拍照保存的图片 Uri */
	protected Uri mImageUri = null;

	/** 更多 -拍照按钮 */
	protected void onTakePhotoBtnClick(View v)
	{
		// The Uri is kept in a field because the TAKE_PHOTO result reads it back. The camera
		// writes to it, and the result intent is not used for it.
		mImageUri = ImageFileUtils.createImageUri();	
		ImageFileUtils.captureImage(mActivityReference.get(), mImageUri, TAKE_PHOTO);
	}

	protected void onRightTitleBarBtnClick(View v)
	{
		if (mRightTitleBarlistener != null)
			mRightTitleBarlistener.onClick(v);
	}

	/**
	 * The host Activity must forward its own onActivityResult here. Unknown request codes are
	 * ignored, and any exception inside a branch is printed and not sent.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 选择照片
			case CHOOSE_PHOTO:
			{	
				try
				{
					if (data != null)
					{
			            Uri originalUri = data.getData();
			            
			            DTLog.d("CHOOSE_PHOTO originalUri=" + originalUri);

			            sendPhotoMessage(originalUri);
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}break;

			// 拍照
			case TAKE_PHOTO:
			{
				try
				{
					// Only the camera branch checks resultCode. The two picker branches act
					// whenever data is non-null.
					if (resultCode != Activity.RESULT_OK)
						break;

					DTLog.d("TAKE_PHOTO=" + mImageUri);
					sendPhotoMessage(mImageUri);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}break;
			
			// 选择照片 kitkat
			case CHOOSE_PHOTO_KITKAT:
			{	
				try
				{
					if (data != null)
					{
			            Uri uri = data.getData();
			            Context context = mActivityReference.get();
			            int sdkVersion = Build.VERSION.SDK_INT;
			            String photo = null;
			            // Document Uris are resolved by provider. Content Uris go to the data
			            // column, except the Photos authority, whose last path segment is used as
			            // the path. File Uris use their path. For any other Uri, photo stays null
			            // and is passed on as is.
			            if (sdkVersion >= 19 && DocumentsContract.isDocumentUri(context, uri))
			            {
			            	// 4.4
			                if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
			                {
			                	// ExternalStorageProvider
			                    String docId = DocumentsContract.getDocumentId(uri);
			                    // Example: docId "primary:DCIM/a.jpg" splits into "primary" and
			                    // "DCIM/a.jpg", giving the external storage directory +
			                    // "/DCIM/a.jpg". Volumes other than "primary" leave photo null.
			                    String[] split = docId.split(":");
			                    String type = split[0];

			                    if ("primary".equalsIgnoreCase(type))
			                    	photo =  Environment.getExternalStorageDirectory() + "/" + split[1];
			                } 
			                else
			                	if ("com.android.providers.downloads.documents".equals(uri.getAuthority()))
				                {
				                	// DownloadsProvider
			                		String id = DocumentsContract.getDocumentId(uri);
				                    // The downloads document id is parsed as a long, so an id that
				                    // is not numeric throws NumberFormatException, which the
				                    // surrounding catch handles.
				                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				                    photo = FilePathUtils.getDataColumn(context, contentUri, null, null);
				                } 
				                else
				                	if ("com.android.providers.media.documents".equals(uri.getAuthority()))
					                {
					                	// MediaProvider
					                	String docId = DocumentsContract.getDocumentId(uri);
					                    String[] split = docId.split(":");
					                    String type = split[0];

					                    Uri contentUri = null;
					                    // Example: docId "image:42" selects the Images table with
					                    // _ID=42. A type other than image, video or audio leaves
					                    // contentUri null for the query.
					                    if ("image".equals(type))
					                    	contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					                    else
					                    	if ("video".equals(type))
					                    		contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					                    else
					                    	if ("audio".equals(type))
					                    		contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

					                    String selection = MediaStore.Images.Media._ID + "=?";
					                    String[] selectionArgs = new String[] {split[1]};

					                    photo = FilePathUtils.getDataColumn(context, contentUri, selection, selectionArgs);
					                }
			            } 
			            else
			            	if ("content".equalsIgnoreCase(uri.getScheme()))
			            	{
			            		// For the Photos content authority, the last path segment is used
			            		// as the file path.
			            		if ("com.google.android.apps.photos.content".equals(uri.getAuthority()))
			                		photo = uri.getLastPathSegment();
			            		else
			            			photo = FilePathUtils.getDataColumn(context, uri, null, null);
			            	}
			            	else
			            		if ("file".equalsIgnoreCase(uri.getScheme()))
				                	photo =  uri.getPath();
			            
			            
			            DTLog.d("CHOOSE_PHOTO_KITKAT path=" + photo);

			            sendPhotoMessage(photo);
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}break;
			
	    	default:
			break;
		}
	}

	protected abstract void onSendBitmap(Bitmap bitmap);

	/**
	 * Decodes in two passes. The first reads only the bounds, and the second decodes with a sample
	 * size that keeps the pixel count near 262144/4. Example: 2000x1500 gives (3000000<<2)/262144
	 * = 45, and sqrt gives 6, so the width and height become 333 and 250.
	 */
	protected void sendPhotoMessage(String uri)
	{
		// Decode image size
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, opts);

		HashMap<String, Object> data = new HashMap<String, Object>();
		// 图片宽
		int picWidth = opts.outWidth;
		// 图片高
		int picHeight = opts.outHeight;
		// 解码文件使用
		int sampleSize = (int) Math.sqrt((picWidth * picHeight << 2) / 262144);
		// Images under about 65536 pixels give 0 after the integer divide, so the sample size is
		// raised to 1 and the image is decoded at full size. For example, 200x200 gives
		// 160000/262144 = 0.
		if (sampleSize == 0)
			sampleSize = 1;

		// 图片宽
		data.put("width", picWidth / sampleSize);
		// 图片高
		data.put("height", picHeight / sampleSize);
		// 小图的高
		data.put("small_height", 300);
		// 小图的宽
		data.put("small_width", 300);
		// 图片文件百分比
		data.put("percent", 0);
		// 图片文件URI
		data.put("uri", uri);

		// Do the actual loading of the file
		opts.inSampleSize = (sampleSize == 0 ? 1 : sampleSize);
		// The same Options object is reused, so the second pass must turn inJustDecodeBounds back
		// off, or no Bitmap would be returned.
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(uri, opts);

		onSendBitmap(bitmap);
	}

	/**
	 * Converts a content or file Uri to a path through ImageFileUtils, then goes through the same
	 * path-based decode.
	 */
	protected void sendPhotoMessage(Uri uri)
	{
		sendPhotoMessage(ImageFileUtils.getImagePath(mActivityReference.get(), uri));
	}

	protected int mResultCode;

	protected Intent mData = null;

	public void setResult(int resultCode, Intent data)
	{
		mResultCode = resultCode;
		mData = data;
	}

	/**
	 * Only an ImageButton is accepted, because its icon is swapped to show the mode the next tap
	 * will switch to.
	 */
	public void onSwitchAudioBtnClick(View v)
	{
		if (! (v instanceof ImageButton))
		{
			Log.e("im", "!(view instanceof ImageButton)");
			return;
		}
		
		ImageButton button = (ImageButton) v;
		
		// Leaving AUDIO swaps the record button for the edit field, shows the keyboard and sets
		// TEXT.
		if (mInputState == INPUT_STATE_AUDIO)
		{
			// 关闭录音功能
			mRecordBtn.setVisibility(GONE);
			// 开启文本框
			mContentEditText.setVisibility(View.VISIBLE);

			// 改变图标
			button.setImageDrawable(this.getResources().getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_voice_btn_normal")));
			
			// 显示软键盘
			mInputMethodManager.showSoftInput(mContentEditText, 0);
			
			// 获取焦点
			mContentEditText.requestFocus();
			
			mInputState = INPUT_STATE_TEXT;
		}
		else
		{
			// Entering AUDIO first closes whatever is open. FACE releases the panel and falls
			// through to hide the footer, as PLUS does. NOTHING closes nothing.
			switch (mInputState)
			{
				case INPUT_STATE_NOTHING:
					break;
				case INPUT_STATE_TEXT:
					// 隐藏软键盘
					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					break;
					
				case INPUT_STATE_FACE:
					// 释放表情面板
					mEmotionManager.release();
					
				case INPUT_STATE_PLUS:
					// 将输入面板隐藏
					mFooterView.setVisibility(GONE);
					break;
					
				case INPUT_STATE_AUDIO:
					Log.e("im", "mInputState=INPUT_STATE_AUDIO");
					break;
				default:
					Log.e("im", "mInputState=" + mInputState);
					break;
			}
			
			// 开启录音功能
			mRecordBtn.setVisibility(View.VISIBLE);
			// 关闭文本框
			mContentEditText.setVisibility(GONE);
			// 改变图标
			button.setImageDrawable(this.getResources().getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_keyboard_btn_normal")));
			
			mInputState = INPUT_STATE_AUDIO;
		}
	}

	/**
	 * Back is consumed only when a footer panel is open. FACE falls through into PLUS, so both
	 * hide the footer, set NOTHING and return true. Every other state and key returns false, so
	 * the Activity handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				switch (mInputState)
				{
					case INPUT_STATE_NOTHING:
						return false;
						
					case INPUT_STATE_TEXT:
						return false;
						
					case INPUT_STATE_FACE:
						// 释放表情面板
						mEmotionManager.release();
						
					case INPUT_STATE_PLUS:
						// 将输入面板隐藏
						mFooterView.setVisibility(GONE);
						mInputState = INPUT_STATE_NOTHING;
						return true;
						
					case INPUT_STATE_AUDIO:
						return false;
						
					default:
						return false;
				}
			}

			default:
			break;
		}

		return false;
	}

	protected Handler mHandler = null;

	/**
	 * Overrides View.getHandler with a lazily created MessageHandler on the Activity's main
	 * looper. The null check is repeated inside synchronized so only one instance is created. It
	 * is first called from initViews, so the Activity must still be reachable at that point.
	 */
	public Handler getHandler()
	{
		if (mHandler == null)
			synchronized (this)
			{
				if (mHandler == null)
					mHandler = new MessageHandler(ChatView.this, mActivityReference.get(), mActivityReference.get().getMainLooper());
			}

		return mHandler;
	}

	/**
	 * Only MSG_SEND_CLASSICAL_EMOTION is handled. Its obj must be a String, which is passed to
	 * showNormalMsg. Other message codes, MSG_SEND_EMOTION included, are ignored.
	 */
	public void processHandlerMessage(Message msg)
	{
		switch (msg.what)
		{
			// 发送传统表情，经典表情
			case MSG_SEND_CLASSICAL_EMOTION:
			{
				String text = (String) msg.obj;

				showNormalMsg(text);

			}break;
			
	    	default:
			break;
		}
	}

	/** 更新界面可见GIF动画 */
	protected abstract void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem);

	/** 设置界面可见GIF动画 */
	protected void updataScreenGif(int firstVisibleItem, int lastVisibleItem)
	{
		onUpdateScreenGif(firstVisibleItem, lastVisibleItem);
	}

	protected SpannableStringBuilder mBuilder = null;

	/**
	 * The cursor position is read before focus is requested, and the insertion is made there. Text
	 * starting with "[DEL]" is treated as a backspace key press.
	 */
	protected void showNormalMsg(String text)
	{
		int index = mContentEditText.getSelectionStart();
		if (!mContentEditText.isFocused())
			mContentEditText.requestFocus();
		
		mContentEditText.setCursorVisible(true);
		
		// [DEL] 删除
		if (text.startsWith("[DEL]"))
		{
			// Sending a down and an up DEL event through the EditText deletes as a key press
			// would, removing a whole span or one character before the cursor. The cached builder
			// no longer matches the field afterwards, so it is dropped.
			KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
			mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
			mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
			
			mBuilder = null;
			
			return;
		}
		
		Editable editable = mContentEditText.getEditableText();
		// A negative index, or a cursor at the end, appends at the end. If the name has no cached
		// bitmap, nothing is appended.
		if (index < 0 || index >= editable.length())
		{
			Bitmap bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(GifCacheLoader.getFaceFileMap().get(text));
			if (bitmap != null)
			{
				ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);
				SpannableString spannableString = new SpannableString(text);
				spannableString.setSpan(imageSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mContentEditText.append(spannableString);
				
				mBuilder = null;
			}
		}
		else
		{
			// mBuilder null, or no longer holding the field's text (typed since), means the spans
			// must be rebuilt by rescanning the whole text in replace(). Otherwise mBuilder still
			// matches the field, so only the new emoticon span is added.
			if (mBuilder == null || !mBuilder.toString().equals(editable.toString()))
			{
				// The raw name is inserted first, then the whole field is rescanned so every
				// emoticon name gets a span. The cursor is placed just after the inserted text;
				// for example, index 3 with a 4-character name puts it at 7.
				editable.insert(index, text);
				mContentEditText.setText(replace(mContentEditText.getText()));
				mContentEditText.setSelection(index + text.length());
			}
			else
			{
				// Fast path: the builder still holds the same text, so only the new span is added.
				// No text is inserted when the bitmap is missing.
				Bitmap bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(GifCacheLoader.getFaceFileMap().get(text));
				if (bitmap != null)
				{
					ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);
					mBuilder.insert(index, text);
					mBuilder.setSpan(imageSpan, index, index+text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mContentEditText.setText(mBuilder);
					mContentEditText.setSelection(index+text.length());
				}
			}
		}
	}

	protected Pattern pattern = null;

	/**
	 * Builds one alternation of every face name except "[DEL]" ones, each passed through
	 * Pattern.quote so bracket characters match literally. Alternatives are tried in keySet order,
	 * so when one name is a prefix of another, whichever comes first wins.
	 */
	protected Pattern buildPattern()
	{
		StringBuilder patternString = new StringBuilder(GifCacheLoader.getFaceFileMap().size() * 3);
		patternString.append('(');
		
		for (String s : (Set<String>) GifCacheLoader.getFaceFileMap().keySet())
			if (!s.startsWith("[DEL]"))
		{
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		
		// Replaces the trailing '|' with ')'. With no usable names the lone '(' becomes ")", which
		// does not compile. replace() catches that and returns the text unspanned, and pattern
		// stays null, so it is rebuilt on the next call.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");
		
		return Pattern.compile(patternString.toString());
	}

	/**
	 * Each call replaces mBuilder with a fresh copy of the text. The pattern is built once and
	 * reused, so names added to the face map later are not matched.
	 */
	protected CharSequence replace(CharSequence text)
	{
		try
		{
			mBuilder = new SpannableStringBuilder(text);
			if (pattern == null)
				pattern = buildPattern();
			
			// Matches whose name has no cached bitmap are left as plain text.
			Matcher matcher = pattern.matcher(text);
			while (matcher.find())
			{
				String emoName = matcher.group();
				String id = (String) GifCacheLoader.getFaceFileMap().get(emoName);
				Bitmap bitmap = (Bitmap) GifCacheLoader.faceImageCache.get(id);
				if (bitmap != null)
				{
					ImageSpan imageSpan = new ImageSpan(mActivityReference.get(), bitmap);
					mBuilder.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			return mBuilder;
		} catch (Exception e)
		{
			return text;
		}

	}

	/**
	 * Visible rows are returned from the list's children. Others are built through the adapter
	 * with no view to reuse. Example: first visible 10 and 5 children cover positions 10 to 14, so
	 * pos 12 returns child 2.
	 */
	protected View getViewByPosition(int pos, ListView listView)
	{
	   final int firstListItemPosition = listView.getFirstVisiblePosition();
	   final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	   if (pos < firstListItemPosition || pos > lastListItemPosition )
		   return listView.getAdapter().getView(pos, null, listView);
	   else
	   {
	     final int childIndex = pos - firstListItemPosition;
	     return listView.getChildAt(childIndex);
	   }
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Detaching drops the shared ImageFileUtils context, cancels GIF work and clears this
		// chat's unread message count before closing panels.
		ImageFileUtils.clearContext();
		mGifEmotionUtils.cancelAll();
		// 清除未读聊天消息计数
		clearUnreadChatMessage();
		
		// Closes whatever input UI is still open. FACE releases the emoticon panel and falls
		// through to hide the footer, as PLUS does. AUDIO hides the footer too.
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING:
				break;
				
			case INPUT_STATE_TEXT:
				// 隐藏软键盘
				mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
				break;
				
			case INPUT_STATE_FACE:
				// 释放表情面板
				mEmotionManager.release();
				
			case INPUT_STATE_PLUS:
				// 将输入面板隐藏
				mFooterView.setVisibility(GONE);
				break;

			case INPUT_STATE_AUDIO:
				// 将输入面板隐藏
				mFooterView.setVisibility(GONE);
				break;
				
			default:
				break;
		}
	}

	protected abstract boolean onStartRecording();

	/** 清除本聊天的未读消息计数 */
	protected abstract void clearUnreadChatMessage();

	/** 列表滚动状态 */
	protected int mScrollState;
	/** 列表第一个可见项 */
	protected int mFirstVisibleItem;
	/** 列表最后一个可见项 */
	protected int mLastVisibleItem;
	
	/**
	 * Registered after initViews, because every control used here must already be looked up.
	 */
	protected void addListeners()
	{
		mListView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						mOnChatViewTouchListener.onTouched(v);
						break;
				}
				
				// Returning false lets the list still receive the touch, so scrolling and item
				// clicks keep working after panels close.
				return false;
			}
		});
		
		// Keeps the spanner's mode equal to the scroll state and reacts only to changes. On
		// reaching idle, GIFs are refreshed for the range onScroll last recorded. A touch scroll
		// stops them all.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (mScrollState != scrollState)
				{
					mScrollState = scrollState;
					mGifEmotionUtils.setMode(scrollState);
					switch (mScrollState)
					{
						// 滚动结束
						case SCROLL_STATE_IDLE:
							updataScreenGif(mFirstVisibleItem, mLastVisibleItem);
							break;
							
						case SCROLL_STATE_TOUCH_SCROLL:
							mGifEmotionUtils.stopAll();
							break;
							
						case SCROLL_STATE_FLING:
							break;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				mFirstVisibleItem = firstVisibleItem;
				// Example: first visible 3 with 6 visible rows gives a last visible row of 8.
				mLastVisibleItem = visibleItemCount + firstVisibleItem - 1;
			}
		});

		// isRecording and mCurrentY live in this listener, so a press that fails to start
		// recording also makes later moves in that gesture do nothing.
		mRecordBtn.setOnTouchListener(new OnTouchListener()
		{
			private boolean isRecording = false;

			private float mCurrentY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				if (mActivityReference.get() == null || mActivityReference.get().isFinishing())
					return false;

				switch (event.getAction())
				{
					default:
					break;
						
					case MotionEvent.ACTION_DOWN:
					{
						// The subclass decides whether recording can start. Only on success is the
						// dialog shown and the start Y recorded. On failure any dialog still
						// showing is dismissed and a toast tells the user to use text.
						if (onStartRecording())
						{
							mCurrentY = event.getY();
							mVoiceRecordDialog.showRecording();
							isRecording = true;
						}
						else
						{
							if (mVoiceRecordDialog.isShowing())
								mVoiceRecordDialog.dismiss();
							
							Toast.makeText(mActivityReference.get(), "初始化录音失败，请取消操作，使用文本输入", Toast.LENGTH_SHORT).show();
						}
					}
					break;
						
					case MotionEvent.ACTION_UP:
					{
						// touchAvailable decides the outcome on release. When it is false the
						// dialog shows its message and closes; otherwise it shows processing and
						// closes.
						isRecording = false;

						if (!mVoiceRecordDialog.touchAvailable())
						{
							mVoiceRecordDialog.showMessage();
							mVoiceRecordDialog.startDismiss();
							break;
						}

						mVoiceRecordDialog.showProcessing();
						mVoiceRecordDialog.startDismiss();
					}
					break;

					case MotionEvent.ACTION_MOVE:
					{
						// mCurrentY is updated on every move, so the 5-pixel threshold applies to
						// each step, not to the total distance from the press.
						float scrollY = event.getY();
						float deltaY = scrollY - mCurrentY;
						mCurrentY = scrollY;

						if (!isRecording || Math.abs(deltaY) < 5)
							break;

						if (!mVoiceRecordDialog.touchAvailable())
							mVoiceRecordDialog.showCancel();
						else
							mVoiceRecordDialog.showRecording();
					}
					break;
				}

				return false;
			}
		});

		// Outside TEXT state, touching the field switches the window to ADJUST_RESIZE, force-shows
		// the keyboard and sets TEXT. The footer is hidden by onMeasure when the resized layout
		// shrinks.
		mContentEditText.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (mInputState == INPUT_STATE_TEXT)
					return false;
				
				switch (mInputState)
				{
					case INPUT_STATE_TEXT:
						Log.e("im", "mInputState=INPUT_STATE_TEXT");
						break;
				
					case INPUT_STATE_AUDIO:
						Log.e("im", "mInputState=INPUT_STATE_AUDIO");
						break;
				}
				
				mActivityReference.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				
				mInputMethodManager.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);

				mInputState = INPUT_STATE_TEXT;
				
				// Returning true consumes the touch, so the EditText does not handle that touch
				// itself; later touches in TEXT state return false and are handled normally.
				return true;
			}
		});

		mContentEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Drives the dual-role button's icon: send while the field has text, voice when it
				// is empty, matching what onSendOrSwithAudioBtnClick does on tap.
				if (mContentEditText.getText().length() > 0)
					mSendOrAudioSwitchBtn.setImageDrawable(getResources().getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_send_btn_normal")));
				else
					mSendOrAudioSwitchBtn.setImageDrawable(getResources().getDrawable(ResourceUtil.getResId(mActivityReference.get(), "drawable", "im_chatting_setmode_voice_btn_normal")));

				if (mInputState != INPUT_STATE_TEXT && mInputState != INPUT_STATE_FACE)
				{
					Log.e("im", "mInputState != INPUT_STATE_TEXT && mInputState != INPUT_STATE_FACE ,  mInputState=" + mInputState);
					return;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
	}
	
	/**
	 * A recording error only closes the dialog; mInputState is not changed.
	 */
	@Override
	public void onError(String message)
	{
		mVoiceRecordDialog.dismiss();
	}
	
	protected Activity getActivity()
	{
		return mActivityReference.get();
	}
}
