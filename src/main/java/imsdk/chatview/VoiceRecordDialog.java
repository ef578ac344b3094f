package imsdk.chatview;

import am.imsdk.model.IMAudioSender;
import am.imsdk.t.DTLog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * Dialog shown while the record button is held. It also finishes the recording that the chat view
 * started: startDismiss stops it, sending it when the last state shown was processing and dropping
 * it otherwise, then closes the dialog. A hold shorter than MIN_RECORD_MILLIS is not sent.
 */
public class VoiceRecordDialog extends Dialog
{
	/**
	 * onError is called through mHandler, on the thread that built the dialog.
	 */
	public static interface VoiceRecordListener
	{
		public void onError(String message);
	}

	/** Shortest recording that is sent */
	protected static final long MIN_RECORD_MILLIS = 1000;
	/** How long the last message stays on screen */
	protected static final long DISMISS_DELAY_MILLIS = 500;
	/** Network timeout of the voice message */
	protected static final long SEND_TIMEOUT_SECONDS = 10;

	protected static final int STATE_IDLE = 0;
	protected static final int STATE_RECORDING = 1;
	protected static final int STATE_CANCEL = 2;
	protected static final int STATE_PROCESSING = 3;
	/**
	 * Shown after a hold that was too short. startDismiss drops the recording from this state, as
	 * from every state but PROCESSING.
	 */
	protected static final int STATE_MESSAGE = 4;

	protected int mState = STATE_IDLE;
	protected long mStartMillis = 0;
	protected TextView mTextView = null;
	protected VoiceRecordListener mListener = null;
	/**
	 * Bound to the looper of the thread that builds the dialog; the delayed dismiss and the error
	 * reports run there.
	 */
	protected Handler mHandler = new Handler();

	protected Runnable mDismissRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The dialog may already have been closed some other way before the delay ran out.
			if (isShowing())
				dismiss();
		}
	};

	public VoiceRecordDialog(Activity activity, VoiceRecordListener listener)
	{
		super(activity);
		mListener = listener;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTextView = new TextView(activity);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setPadding(40, 40, 40, 40);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setBackgroundColor(Color.DKGRAY);
		setContentView(mTextView);
		// Back does not close it, so it ends only through startDismiss or a direct dismiss.
		setCancelable(false);
	}

	/** Whether releasing now sends the recording: it has run at least MIN_RECORD_MILLIS. */
	public boolean touchAvailable()
	{
		// Example: started at uptime 5000 and checked at 5800, 800 ms is under 1000, so false. It
		// is always false when idle.
		return mState != STATE_IDLE && SystemClock.uptimeMillis() - mStartMillis >= MIN_RECORD_MILLIS;
	}

	public void showRecording()
	{
		// A new recording starts when the dialog is idle; later calls only change the text back.
		if (mState == STATE_IDLE)
		{
			mStartMillis = SystemClock.uptimeMillis();
			// Cancels the close still pending from the previous recording, which would otherwise
			// hide this one within 500 ms.
			mHandler.removeCallbacks(mDismissRunnable);
		}

		show(STATE_RECORDING, "正在录音，松开发送");
	}

	public void showCancel()
	{
		show(STATE_CANCEL, "松开手指，取消发送");
	}

	public void showProcessing()
	{
		show(STATE_PROCESSING, "正在发送语音");
	}

	public void showMessage()
	{
		show(STATE_MESSAGE, "说话时间太短");
	}

	/** Stops the recording, sending it only after showProcessing, and closes the dialog shortly. */
	public void startDismiss()
	{
		// Read before the reset below, which loses the state.
		boolean needSend = (mState == STATE_PROCESSING);
		// Reset before stopping, so the next showRecording starts a new recording with a new start
		// time.
		mState = STATE_IDLE;

		// Both failure callbacks go through reportError. The last argument is the current time in
		// whole seconds.
		boolean isOK = IMAudioSender.getInstance().stopRecording(needSend, SEND_TIMEOUT_SECONDS,
				new IMAudioSender.OnAudioSenderListener()
				{
					@Override
					public void onRecordSuccess()
					{
					}

					@Override
					public void onRecordFailure(String errorInfo)
					{
						reportError(errorInfo);
					}

					@Override
					public void onSendSuccess()
					{
					}

					@Override
					public void onSendFailure(String errorInfo)
					{
						reportError(errorInfo);
					}
				}, System.currentTimeMillis() / 1000);

		if (!isOK)
		{
			DTLog.e("IMAudioSender.stopRecording failed, needSend=" + needSend);
			// A failed stop is reported only when a send was expected; a dropped recording fails
			// with the log line alone.
			if (needSend)
				reportError("录音失败");
		}

		// Closes after 500 ms so the last text stays readable; a showRecording within that time
		// cancels the close.
		mHandler.postDelayed(mDismissRunnable, DISMISS_DELAY_MILLIS);
	}

	protected void show(int state, String text)
	{
		mState = state;
		mTextView.setText(text);
		if (!isShowing())
			show();
	}

	protected void reportError(final String message)
	{
		// Posted even when already on mHandler's thread, so the listener runs later and never
		// inside the caller.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
					mListener.onError(message);
			}
		});
	}
}
