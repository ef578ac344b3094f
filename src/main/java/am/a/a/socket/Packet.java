/*
 * Base for outgoing socket requests: a subclass fills sendJson in buildJson, and getBuffer encodes
 * once and caches a 24-byte big-endian header (total length, command, version, serial, session,
 * sender uid, reserved) followed by the UTF-8 JSON body. checkTimeout drives delivery: it records
 * the first attempt time, hands the packet to SocketClient when connected, and otherwise re-checks
 * every second on the main handler and on socket updates. Once the timeout passes it reports
 * through failureListener or onTimeout. The finished flag makes every later call return at once
 * after a send or a timeout.
 */
package am.a.a.socket;

import am.imsdk.command.CmdType;
import am.imsdk.command.CommandFactory;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import app.context.AppContext;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Packet {
	private static int instanceCounter = 0;
	protected int commandType;
	private int version;
	private int serialNumber;
	private long sessionId;
	private long senderUid;
	private long reservedLong1;
	private int bufferLength;
	private String jsonText;
	protected JSONObject sendJson = new JSONObject();
	private long timeoutSeconds;
	private long startTime;
	private byte[] buffer = null;
	private Observer socketObserver = null;
	// Set once the packet is queued for sending or has failed, so later checks do nothing.
	private boolean finished = false;

	public ReceiveListener recvEndListener;
	public StateListener sendListener;
	public StateListener recvListener;
	public StateListener connectListener;
	public StateListener disconnectListener;
	public FailureListener failureListener;

	public final int getCommandType() {
		return commandType;
	}

	private int getVersion() {
		return version;
	}

	public final int getSerialNumber() {
		return serialNumber;
	}

	private long getSessionId() {
		return sessionId;
	}

	public final long getSenderUid() {
		return senderUid;
	}

	private long getReservedLong() {
		return 0;
	}

	public final int getBufferLength() {
		return bufferLength;
	}

	public final String getJsonText() {
		return jsonText;
	}

	private long getReservedLong2() {
		return 0;
	}

	private String getReservedString() {
		return null;
	}

	public final void setTimeout(long seconds) {
		this.timeoutSeconds = seconds;
	}

	public final long getTimeout() {
		return timeoutSeconds;
	}

	public final long getStartTime() {
		return startTime;
	}

	/**
	 * 初始化此协议json
	 */
	public abstract void buildJson() throws JSONException;

	/**
	 * MARK: - 编码
	 * 编码协议
	 * @param buffer
	 * @return 0 失败!
	 */
	private int encodeTo(byte[] buffer) {
		// A return of 0 means nothing usable was encoded.
		if (null == buffer) {
			DTLog.e("buffer == null");
			return 0;
		}
		if (0 == commandType) {
			DTLog.e("mCmdTypeValue == 0 , this.getClass().getSimpleName()="
					+ this.getClass().getSimpleName());
			return 0;
		}
		// If buildJson throws, the body becomes empty and only the header is encoded.
		try {
			buildJson();
			jsonText = this.sendJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("initSendJsonObject error! mSendJsonObject="
					+ this.sendJson);
			jsonText = "";
		}
		if (0 == commandType ) {
			DTLog.e("mCmdTypeValue == 0");
			return 0;
		}
		int pos = 0;
		// These two length bytes hold a stale value here; the real total is written at the end.
		buffer[pos++] = (byte) (bufferLength >> 8);
		buffer[pos++] = (byte) bufferLength;
		buffer[pos++] = (byte) (commandType >> 8);
		buffer[pos++] = (byte) commandType;
		buffer[pos++] = (byte) (version >> 8);
		buffer[pos++] = (byte) version;
		buffer[pos++] = (byte) (serialNumber >> 8);
		buffer[pos++] = (byte) serialNumber;
		// Session and uid are read again at encode time, replacing the value the constructor
		// stored.
		sessionId = SocketClient.getInstance().getSessionId();
		// Only the low 32 bits of the session id are written.
		buffer[pos++] = (byte) (sessionId >> 24);
		buffer[pos++] = (byte) (sessionId >> 16);
		buffer[pos++] = (byte) (sessionId >> 8);
		buffer[pos++] = (byte) sessionId;

		senderUid = SocketClient.getInstance().getSelfUid();
		buffer[pos++] = (byte) (senderUid >> 56);
		buffer[pos++] = (byte) (senderUid >> 48);
		buffer[pos++] = (byte) (senderUid >> 40);
		buffer[pos++] = (byte) (senderUid >> 32);
		buffer[pos++] = (byte) (senderUid >> 24);
		buffer[pos++] = (byte) (senderUid >> 16);
		buffer[pos++] = (byte) (senderUid >> 8);
		buffer[pos++] = (byte) senderUid;

		// reserved
		buffer[pos++] = (byte) 0;
		buffer[pos++] = (byte) 0;
		buffer[pos++] = (byte) 0;
		buffer[pos++] = (byte) 0;

		bufferLength = pos; // 24
		if (null != jsonText) {
			byte[] jsonBuf = null;
			try { // 用utf-8编码
				jsonBuf = jsonText.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				DTLog.e("UnsupportedEncodingException error! mSendJson="
						+ jsonText + "\n" + e.toString());
				return 0;
			}
			// Caps the body at 2024 bytes so header plus body fit in 2048; a larger body leaves
			// the buffer partly written, a length of 0 (nothing is sent) and returns 0.
			if (jsonBuf.length > 2048 - 24) {
				DTLog.e("jsonBuf.length > 2048 - 24");
				bufferLength = 0;
				return 0;
			}
			// The body is copied starting at offset 24, right after the header.
			for (int i = 0; i < jsonBuf.length; ++i, ++pos) {
				buffer[pos] = jsonBuf[i];
			}
			bufferLength += jsonBuf.length;
		}
		// 重置前两个字节：发送总长度
		buffer[0] = (byte) (bufferLength >> 8);
		buffer[1] = (byte) bufferLength;
		return bufferLength;
	}

	public final byte[] getBuffer() {
		if (null != buffer) {
			return buffer;
		}
		// 2050 bytes covers the 2048-byte maximum plus 2; encodeTo's result is not checked, so
		// callers rely on getBufferLength for the number of valid bytes.
		buffer = new byte[2048 + 2];
		encodeTo(buffer);
		return buffer;
	}

	public final void checkTimeout() {
		if (finished) {
			return;
		}
		// With a zero timeout the method returns before any send or retry.
		if (0 == timeoutSeconds) {
			DTLog.e("mTimeoutInterval == 0");
			return;
		}
		// startTime is in seconds and the comparison is in milliseconds; with a start of 1000 s
		// and a timeout of 5, failure fires once the clock passes 1,005,000 ms.
		if (0 != startTime
				&& System.currentTimeMillis() - startTime * 1000 > timeoutSeconds * 1000) {
			finished = true;
			if (null != socketObserver) {
				DTNotificationCenter.getInstance().removeObserver(this.socketObserver);
			}
			if (null != failureListener) {// 发送超时
				// Callbacks are posted with zero delay so they run on the main thread; if
				// AppContext.init never ran, the post is dropped.
				AppContext.postDelayed(0, new Runnable() {
					@Override
					public void run() {
						try {
							failureListener.onCommonFailed(SendError.SendFailed, 0, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// 超时后回调
				AppContext.postDelayed(0, new Runnable() {
					public void run() {
						onTimeout();
					}
				});
			}
			return;
		}

		// Set only on the first call, so the retries all count from the first attempt.
		if (0 == startTime) {
			startTime = System.currentTimeMillis() / 1000; // 记下第一次发送开始时间
		}

		if (SocketClient.getInstance().getStatus() == SocketClient.SocketStatus.Connected) {
			SocketClient.getInstance().sendPacket(this);
			// Marked finished and unsubscribed, so a later socket update cannot send the packet
			// again.
			finished = true;
			if (null != socketObserver) {
				DTNotificationCenter.getInstance().removeObserver(
						this.socketObserver);
			}

		} else {
			// Not connected: poll again in one second.
			AppContext.postDelayed(1, new Runnable() {
				public void run() {
					checkTimeout();
				}
			});
			// The null check registers the observer only once across repeated polls.
			if (null == socketObserver) {
				socketObserver = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						if (CommandFactory.getInstance().getStatus() == SocketClient.SocketStatus.Connected) {
							// Only register, login, user-message and team-message commands
							// re-check on a socket update; the others wait for the one-second
							// poll.
							if (commandType == CmdType.IM_CMD_USER_REGISTER.getValue() || commandType == CmdType.IM_CMD_USER_LOGIN.getValue() || commandType == CmdType.IM_CMD_IM_SEND_USER_MSG.getValue() || commandType == CmdType.IM_CMD_IM_SEND_TEAM_MSG.getValue()) {
								checkTimeout();
							}
						}
					}
				};
				DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED",
						socketObserver);
			}
		}
	}

	private void setTimeoutAndCheck(long seconds) {
		timeoutSeconds = seconds;
		checkTimeout();
	}

	public void onResponse(JSONObject responseJsonObject) throws JSONException {
	}

	/**
	 * By default it only logs the error code and the JSON.
	 */
	public void onRecvError(long errorCode, JSONObject recvJsonObject) {
		DTLog.e("onRecvError ! errorCode=" + errorCode
				+ " errorJsonObject=" + recvJsonObject);
	}

	public void onTimeout() {
	}

	public void onCancel() {
	}

	private static boolean isRetryable() {
		return false;
	}

	/**
	 * Version 1 and a 5-second timeout are the defaults.
	 */
	public Packet() {
		version = 1;
		sessionId = SocketClient.getInstance().getSessionId();
		// Serials run from 1 to 65535, the range of the 16-bit header field (0 marks a push); push
		// handlers are made on the receive thread, hence the lock.
		synchronized (Packet.class) {
			// From 65535 the counter wraps, since 65535 % 0xFFFF + 1 gives 1.
			instanceCounter = instanceCounter % 0xFFFF + 1;
			serialNumber = instanceCounter;
		}
		timeoutSeconds = 5;
	}

	public interface StateListener {
		public void onConnectStart();

		public void onConnectSuccess();

		public void onConnectFail();

		public void onSendStart();

		public void onSendSuccess();

		public void onSendFail();

		public void onRecvStart();

		public void onRecvSuccess();

		public void onRecvFail();

		public void onTimeoutReached();

		public void onCancelled();

		public void onClosed();

		public void onReset();
	}

	/**
	 * On timeout it is called with SendFailed, error code 0 and null JSON.
	 */
	public interface FailureListener {
		public void onCommonFailed(SendError failureType,
				long errorCode, JSONObject failureJsonObject) throws JSONException;
	}

	public interface ReceiveListener {
		public void onRecvEnd(JSONObject responseJsonObject) throws JSONException;

	}

	public enum SendError {
		SendFailed(0x01), NoRecv(0x02), RecvError(0x03);

		// 定义私有变量
		private final int code;

		// 构造函数，枚举类型只能为私有
		private SendError(int code) {
			this.code = code;
		}

		private int getCode() {
			return code;
		}
	}
}
