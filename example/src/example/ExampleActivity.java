package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.views.IMChatView;

/**
 * The Activity an app would write to chat with one user: it starts the SDK with the app's own
 * res/raw/imsdk_config (the server's address), registers the user named in its intent or, when the
 * server knows it already, logs it in, then shows an IMChatView with the peer as its content. What
 * the SDK reports (IMMyself.setListener) goes to the log under the tag "example".
 */
public class ExampleActivity extends Activity {
	public static final String TAG = "example";
	/** The app key the server stand-in serves (stubs/customer_service.json). */
	public static final String APP_KEY = "standinappkey00000000000";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_PEER = "peer";

	private IMChatView mChatView;

	/** Everything the SDK reports goes to the log: actions (register, login, sends), messages, connection. */
	private final IMMyself.IMMyselfListener mListener = new IMMyself.IMMyselfListener() {
		@Override
		public void onDisconnected(boolean isOnHoldMode) {
			Log.i(TAG, "disconnected");
		}

		@Override
		public void onReconnected() {
			Log.i(TAG, "reconnected");
		}

		@Override
		public void onReceiveSystemText(String text, long sendTime) {
			Log.i(TAG, "system message: " + text);
		}

		@Override
		public void onReceiveText(String sender, String text, long sendTime) {
			Log.i(TAG, "received from " + sender + ": " + text);
		}

		@Override
		public void onReceiveBitmapMessage(String sender, String messageID, long receiveTime) {
			Log.i(TAG, "receiving a photo from " + sender);
		}

		@Override
		public void onReceiveBitmap(Bitmap bitmap, String sender, String messageID, long sendTime) {
			Log.i(TAG, "received a photo from " + sender);
		}

		@Override
		public void onReceiveBitmapProgress(double percentage, String sender, String messageID, long receiveTime) {
			// the chat view shows it
		}

		// The SDK names the action (register, loginWithAutoRegister, sendText, ...) first.
		@Override
		public void onActionSuccess(String action, long actionTime) {
			Log.i(TAG, action + ": success");
		}

		@Override
		public void onActionFailure(String action, String error, long actionTime) {
			Log.i(TAG, action + ": failure (" + error + ")");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When init fails, onCreate stops here: no listener is set, nothing is shown and
		// getChatView stays null.
		if (!IMMyself.init(this, APP_KEY, null)) {
			Log.e(TAG, "init failed: " + IMSDK.getLastError());
			return;
		}

		IMMyself.setListener(mListener);

		// The || stops at the first failure, so a rejected user leaves the password unset.
		if (!IMMyself.setCustomUserID(getIntent().getStringExtra(EXTRA_USER))
				|| !IMMyself.setPassword(getIntent().getStringExtra(EXTRA_PASSWORD))) {
			Log.e(TAG, "illegal user or password: " + IMSDK.getLastError());
			return;
		}

		// A new user is registered (which logs it in); a known one fails to register and logs in.
		IMMyself.register(30, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				showChat();
			}

			@Override
			public void onFailure(String error) {
				IMMyself.login(false, 30, new IMMyself.OnActionListener() {
					@Override
					public void onSuccess() {
						showChat();
					}

					@Override
					public void onFailure(String error) {
						// mListener has logged it
					}
				});
			}
		});
	}

	/** Shows the chat with the peer named in the intent. */
	private void showChat() {
		// getStringExtra gives null when the intent has no peer; it is logged and handed to
		// IMChatView as it is.
		Log.i(TAG, IMMyself.getCustomUserID() + " chats with " + getIntent().getStringExtra(EXTRA_PEER));
		mChatView = new IMChatView(this, getIntent().getStringExtra(EXTRA_PEER));
		setContentView(mChatView);
	}

	/** The chat view, once logged in; null before. */
	public IMChatView getChatView() {
		return mChatView;
	}
}
