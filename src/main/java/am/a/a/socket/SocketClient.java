/*
 * Keeps one IM connection open through the native IMProtocol calls. It resolves service host names
 * into "ip:port" strings held in the shared AddressCache, and rotates through candidate addresses
 * until one connects. A send thread made by startSendThread connects, starts a receive thread
 * bound to itself, and then drains pendingCommands. The receive thread appends bytes to
 * recvBuffer, and parseRecvBuffer splits them into frames: replies are matched to sentCommands by
 * command type and serial number, and pushes go to findPushCommand. The send and receive loops
 * re-check under lock that they are still the live threads, and packet callbacks are posted to the
 * main handler.
 */
package am.a.a.socket;

import app.context.AppContext;
import am.sdk.im.cache.AddressCache;
import am.core.jni.IMProtocol;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sInstance is never assigned in this class, so getInstance returns whatever a subclass has stored
 * there, or logs and returns null.
 */
public abstract class SocketClient {
	
	/**
	 * volatile so a value written on one thread is seen by getInstance on another without locking.
	 */
	protected static volatile SocketClient sInstance;

	/**
	 * Looks up the handler for a frame whose serial number is 0; returning null makes
	 * parseRecvBuffer drop that frame and go on with the next.
	 */
	public abstract PacketAdapter findPushCommand(int cmdTypeValue);

	public static SocketClient getInstance() {
		if (sInstance == null) {
			DTLog.e("sSingleton is null");
		}
		return sInstance;
	}

	/**
	 * Host name and fallback "ip:port" of the SIS server; resolveSisAddresses does nothing unless
	 * both are non-empty.
	 */
	private String sisDomainName = "";
	private String sisDefaultAddress = "";

	/**
	 * domainName is resolved into the IM address; defaultIMAddress is the last candidate in every
	 * rotation and the last resort in pickInitialIMAddress.
	 */
	private String domainName = "";
	private String defaultIMAddress = "";

	private String privateSisAddress = "";

	/**
	 * The "ip:port" the send thread connects to. It is null once a rotation has passed the last
	 * candidate, and setStatus(Connected) saves it as lastIMAddress.
	 */
	private String currentIMAddress = "";
	private String routeAddress = "";

	private long sessionId = 0L;

	/**
	 * checkTimeouts compares each expired packet's sender uid with this and gives no callback on a
	 * mismatch.
	 */
	long selfUid = 0L;

	private boolean mStarted = false;

	/**
	 * A repeated status returns early, so listeners are notified only on real changes. It is also
	 * called from the send thread in connectSocket.
	 */
	void setStatus(SocketStatus newStatus) {
		if (getStatus() == newStatus)
			return;
		synchronized (this.lock) {
			this.status = newStatus;
		}
		// On Connected, the working address is saved and the rotation timer armed by
		// startSendThread is cancelled, so it cannot tear down a live connection.
		if (newStatus == SocketStatus.Connected) {
			AddressCache.getInstance().lastIMAddress = this.currentIMAddress;
			AddressCache.getInstance().saveFile();
			AppContext.removeCallbacks(this.nextAddressTask);
		}
		DTNotificationCenter.getInstance().postSyncNotification("SOCKET_UPDATED");
		DTLog.d("newStatus:" + newStatus.toString());
	}

	private synchronized boolean isReady() {
		return false;
	}

	public final void setSisDefaultAddress(String sisAddr) {
		this.sisDefaultAddress = sisAddr;
	}

	private String getSisDefaultAddress() {
		return this.sisDefaultAddress;
	}

	public final void setSisDomainName(String hostName) {
		this.sisDomainName = hostName;
	}

	private String getSisDomainName() {
		return this.sisDomainName;
	}

	public final void setDomainName(String hostName) {
		this.domainName = hostName;
	}

	private String getDomainName() {
		return this.domainName;
	}

	public final void setDefaultIMAddress(String defaultIMAddr) {
		this.defaultIMAddress = defaultIMAddr;
	}

	public final String getDefaultIMAddress() {
		return this.defaultIMAddress;
	}

	private void setPrivateSisAddress(String sisAddr) {
		this.privateSisAddress = sisAddr;
	}

	private String getPrivateSisAddress() {
		return this.privateSisAddress;
	}

	private String getCurrentIMAddress() {
		return this.currentIMAddress;
	}

	public final String getRouteAddress() {
		return this.routeAddress;
	}

	public final void setRouteAddress(String routeAddress) {
		this.routeAddress = routeAddress;
	}

	/**
	 * The empty checks run on the caller's thread. The DNS lookups run on a new thread because
	 * InetAddress.getByName blocks. A failed lookup leaves the older cached value in place.
	 */
	public final void resolveSisAddresses() {
		DTLog.d("===begin runSIS");

		if (this.sisDomainName.length() == 0) {
			DTLog.e("mSISDomainName is null");
			return;
		}

		if (this.sisDefaultAddress.length() == 0) {
			DTLog.e("mSISDefaultAddress is null");
			return;
		}

		Thread thread = new Thread(new Runnable() {
			public final void run() {
				String sisIp = "";

				InetAddress inetAddress = null;
				try {
					inetAddress = InetAddress.getByName(SocketClient.this.sisDomainName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (AppContext.isNetworkAvailable()) {
						DTLog.d("sis==network is ok , but host is unknow " + SocketClient.this.sisDomainName);
					}
				}
				if (inetAddress != null) {
					sisIp = inetAddress.getHostAddress();
				}
				if (sisIp.length() > 0) {
					AddressCache.getInstance().sisAddress = (sisIp + ":18000");
					// Clearing lastIMAddress means pickInitialIMAddress no longer prefers the
					// previously connected address over the fresh imAddress.
					AddressCache.getInstance().lastIMAddress = "";
					AddressCache.getInstance().saveFile();
					DTLog.d("sis==sis domain name " + SocketClient.this.sisDomainName + " to ip:"
							+ AddressCache.getInstance().sisAddress);
				} else {
					DTLog.d("sis==Failed transfer sis domain name " + SocketClient.this.sisDomainName + " to IP Address");
				}

				String imDomainName = SocketClient.this.domainName;
				if (imDomainName.length() == 0) {
					DTLog.e("mDomainName is null");
					// Returning here also skips connectToSis, which otherwise runs below even when
					// both lookups failed.
					return;
				}

				InetAddress imInetAddress = null;
				try {
					imInetAddress = InetAddress.getByName(imDomainName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (AppContext.isNetworkAvailable()) {
						DTLog.d("sis==network is ok , but host is unknow " + imDomainName);
					}
				}

				String imAddress = "";
				if (imInetAddress != null)
					imAddress = imInetAddress.getHostAddress();
				DTLog.d("sis==imAddress: " + imAddress);
				if (imAddress.length() > 0) {
					AddressCache.getInstance().imAddress = (imAddress + ":443");
					AddressCache.getInstance().saveFile();
					DTLog.d("sis==domain name " + imDomainName + " to ip:"
							+ AddressCache.getInstance().imAddress);
				} else {
					DTLog.d("sis==Failed transfer sis domain name " + imDomainName + " to IP Address");
				}

				// Runs on this background thread, using the cached sisAddress or else the default.
				SocketClient.this.connectToSis();
			}
		});
		thread.start();
	}

	public final void connectToSis() {
		String sisAddress;
		if (AddressCache.getInstance().sisAddress.length() > 0) {
			sisAddress = AddressCache.getInstance().sisAddress;
		} else {
			if (this.sisDefaultAddress.length() == 0) {
				DTLog.e("mSISDefaultAddress is null");
				return;
			}

			sisAddress = this.sisDefaultAddress;
		}
		if (sisAddress.length() == 0) {
			DTLog.e("currentSISAddress is null");
			return;
		}
		String[] parts = sisAddress.split(":");
		if (parts.length != 2) {
			DTLog.e("address.length != 2 , address=" + sisAddress);
			return;
		}

		String ipAddress = parts[0];
		String port = parts[1];
		// A non-numeric port makes Integer.parseInt throw NumberFormatException out of this
		// method.
		int portNo = Integer.parseInt(port);

		if (ipAddress.length() == 0) {
			DTLog.e("ipAddress != null");
			return;
		}
		if (portNo == 0) {
			DTLog.e("port == 0");
			return;
		}

		// The fetch runs on its own thread, so this method returns at once.
		Thread thread = new Thread(new UdpServerIpFetcher(this, ipAddress, portNo));
		thread.start();
	}

	/**
	 * Resolves only domainName, on a background thread. When domainName is empty, every cached
	 * address is wiped and nothing is resolved.
	 */
	public final void resolvePrivateSis() {
		DTLog.d("===begin runPrivateSIS");

		Thread thread = new Thread(new Runnable() {
			public final void run() {
				String imIp = "";

				if (SocketClient.this.domainName.length() == 0) {
					DTLog.e("mDomainName is null");
					AddressCache.getInstance().imAddress = "";
					AddressCache.getInstance().lastIMAddress = "";
					AddressCache.getInstance().sisAddress = "";
					AddressCache.getInstance().imAddressList.clear();
					AddressCache.getInstance().saveFile();
					return;
				}

				InetAddress inetAddress = null;
				try {
					inetAddress = InetAddress.getByName(SocketClient.this.domainName);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (AppContext.isNetworkAvailable()) {
						DTLog.d("sis==network is ok , but host is unknow " + SocketClient.this.domainName);
					}
				}
				if (inetAddress != null) {
					imIp = inetAddress.getHostAddress();
				}
				DTLog.d("runPrivateSIS==imAddress: " + imIp);
				String imAddress = null;
				if (imIp.length() > 0) {
					if (SocketClient.this.getDefaultIMAddress().length() > 0) {
						imAddress = SocketClient.this.getDefaultIMAddress();
						String port = imAddress.split(":")[1];
						imAddress = imIp + ":" + port;
					} else {
						imAddress = imIp;
					}
					AddressCache.getInstance().imAddress = imAddress;
					AddressCache.getInstance().saveFile();
					DTLog.d("runPrivateSIS==domain name " + SocketClient.this.domainName + " to ip:"
							+ AddressCache.getInstance().imAddress);
				} else {
					DTLog.d("runPrivateSIS==Failed transfer sis domain name " + SocketClient.this.domainName + " to IP Address");
				}

				// Whatever the lookup gave, the other cached addresses are cleared.
				// pickInitialIMAddress then falls through to imAddress, if one was set, and then
				// to defaultIMAddress.
				AddressCache.getInstance().lastIMAddress = "";
				AddressCache.getInstance().sisAddress = "";
				AddressCache.getInstance().imAddressList.clear();
				AddressCache.getInstance().saveFile();
			}
		});
		thread.start();
	}

	public final void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public final long getSessionId() {
		return this.sessionId;
	}

	public final void setSelfUid(long selfUid) {
		this.selfUid = selfUid;
	}

	public final long getSelfUid() {
		return this.selfUid;
	}

	/**
	 * startSendThread posts this task. If the attempt has not reached Connected by the time it
	 * runs, the client moves to the next address; setStatus(Connected) removes it first.
	 */
	Runnable nextAddressTask = new Runnable() {
		public final void run() {
			if (!AppContext.isOnMainThread()) {
				DTLog.e("!DTAppEnv.isUIThread()");
				return;
			}
			SocketClient.this.reconnectWithNextAddress();
		}
	};
	/**
	 * Time in seconds at which pickInitialIMAddress last began a round; a new round is not started
	 * less than 10 seconds after it.
	 */
	private long lastTryConnectTime = 0L;
	/**
	 * Guards status, sendThread and the send thread's receive-thread binding.
	 */
	Object lock = new Object();
	/**
	 * The live connection's thread. closeSubThreads stops it and nulls it, which is how the old
	 * send and receive threads find out they are no longer live.
	 */
	SendThread sendThread = null;
	private SocketStatus status = SocketStatus.None;
	/**
	 * Holds unparsed bytes from index 0 up to recvBufferSize; it has room for one frame of at most
	 * 2048 bytes, the limit parseRecvBuffer enforces.
	 */
	byte[] recvBuffer = new byte[2048];
	int recvBufferSize = 0;
	/**
	 * pendingCommands is the send queue and the monitor the send loop waits on; sentCommands holds
	 * sent packets until their reply matches or they time out.
	 */
	private ArrayList pendingCommands = new ArrayList();
	private ArrayList sentCommands = new ArrayList();

	/**
	 * Only works on the main thread while Connected; otherwise the packet is dropped with just a
	 * log and no callback.
	 */
	public final void sendPacket(Packet packet) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			DTLog.e("Looper.myLooper() != Looper.getMainLooper()");
			return;
		}

		if (getStatus() != SocketStatus.Connected) {
			DTLog.e("getStatus() != DTSocketStatus.Connected");
			return;
		}

		if (packet != null) {
			synchronized (this.pendingCommands) {
				this.pendingCommands.add(packet);
			}
		}
		// Prunes expired packets, then wakes a send loop blocked in wait() so it sends the new
		// packet.
		checkTimeouts();

		DTLog.d("notifyAll");
		synchronized (this.pendingCommands) {
			this.pendingCommands.notifyAll();
		}

		// Schedules another check after the packet's timeout: a timeout of 15 runs checkTimeouts
		// 15000 ms later, so an unanswered packet is failed without waiting for further traffic.
		AppContext.getMainHandler().postDelayed(new Runnable() {
			public final void run() {
				SocketClient.this.checkTimeouts();
			}
		}, packet.getTimeout() * 1000L);
	}

	/**
	 * Iterates backwards so that remove(i) does not skip the next entry. Age is measured in
	 * seconds against getStartTime(). Callbacks run on the main thread. A packet whose
	 * getSenderUid() differs from selfUid is dropped without any callback.
	 */
	private void checkTimeouts() {
		if (AppContext.getContext() == null) {
			DTLog.e("DTAppEnv.getContext() == null");
			return;
		}
		synchronized (this.sentCommands) {
			for (int i = this.sentCommands.size() - 1; i >= 0; --i) {
				final Packet packet = (Packet) this.sentCommands.get(i);
				// Whole seconds: with a start time of 100, a current time of 116 and a timeout of
				// 15, elapsed is 16 > 15, so the packet expires; at exactly 15 it stays.
				long elapsed = System.currentTimeMillis() / 1000L - packet.getStartTime();

				if (elapsed > packet.getTimeout()) {
					AppContext.getMainHandler().post(new Runnable() {
						public final void run() {
							DTLog.d("DTSocket NoRecv1:"
									+ packet.getClass().getSimpleName());

							// Checked inside the posted task, after the packet has already left
							// sentCommands, so a mismatched packet just disappears.
							if (packet.getSenderUid() != SocketClient.this.selfUid) {
								DTLog.e("cmd.getSenderUID() != mUID，mUID=" + SocketClient.this.selfUid);
								return;
							}
							// With a listener, it reports NoRecv with code 0 and an empty JSON
							// object; without one, onCancel is called.
							if (packet.failureListener != null)
								try {
									packet.failureListener.onCommonFailed(Packet.SendError.NoRecv, 0L, new JSONObject());
								} catch (JSONException e) {
									e.printStackTrace();
									DTLog.e("cmd.mOnCommonFailedListener.onCommonFailed error!");
								}
							else
								packet.onCancel();
						}
					});

					// Removed now under the lock, even though the callback runs later, so a late
					// reply can no longer match it in parseRecvBuffer.
					this.sentCommands.remove(i);
				}
			}
		}
	}

	/**
	 * Only acts while Connecting. It builds an ordered candidate list: the imAddressList entries,
	 * then lastIMAddress, imAddress and defaultIMAddress, each moved to the end so it appears
	 * once. For example, a list of [A,B] with last=B, im=C and default=D gives [A,B,C,D].
	 */
	private void reconnectWithNextAddress() {
		if (getStatus() != SocketStatus.Connecting) {
			return;
		}
		DTLog.d("reconnectWithNextIMAddress");

		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		AppContext.removeCallbacks(this.reconnectTask);
		AppContext.removeCallbacks(this.nextAddressTask);

		// Stops the old send thread and fails its packets. This clears sendThread, which
		// startSendThread needs before it will start another.
		closeSubThreads();

		ArrayList addresses = new ArrayList();

		if (AddressCache.getInstance().imAddressList.size() > 0) {
			Iterator iterator = AddressCache.getInstance().imAddressList.iterator();
			while (iterator.hasNext())
				addresses.add((String) iterator.next());
		}
		if (AddressCache.getInstance().lastIMAddress.length() > 0) {
			addresses.remove(AddressCache.getInstance().lastIMAddress);
			addresses.add(AddressCache.getInstance().lastIMAddress);
		}
		if (AddressCache.getInstance().imAddress.length() > 0) {
			addresses.remove(AddressCache.getInstance().imAddress);
			addresses.add(AddressCache.getInstance().imAddress);
		}
		if (this.defaultIMAddress.length() > 0) {
			addresses.remove(this.defaultIMAddress);
			addresses.add(this.defaultIMAddress);
		}

		if (addresses.size() <= 0) {
			DTLog.e("array.size() <= 0");
		} else {
			// An unknown current address starts at the first entry. From B this moves to C; from D
			// the index becomes 4, equal to the size, which ends the round with null.
			int index = addresses.indexOf(this.currentIMAddress);
			if (index == -1) {
				this.currentIMAddress = ((String) addresses.get(0));
			} else {
				index++;
				if (index == addresses.size()) {
					this.currentIMAddress = null;
				} else if (index >= addresses.size()) {
					DTLog.e("index >= array.size()");
				} else {
					this.currentIMAddress = ((String) addresses.get(index));
					if (this.currentIMAddress.length() <= 0) {
						DTLog.e("mCurrentIMAddress.length() <= 0");
					} else if (!this.currentIMAddress.contains(":")) {
						DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + this.currentIMAddress);
					}
				}
			}
		}
		// A candidate was found, so it is tried at once.
		if (this.currentIMAddress != null) {
			startSendThread();
			return;
		}

		// The round is exhausted. If a round was never started, it gives up; otherwise it waits
		// until 10 seconds have passed since pickInitialIMAddress. For example, a round that began
		// at 1000 with the time now 1004 delays reconnectTask by 6.
		if (this.lastTryConnectTime == 0L) {
			DTLog.e("mLastTryConnectTime == 0");
			return;
		}
		long now = System.currentTimeMillis() / 1000L;
		long elapsed = now - this.lastTryConnectTime;
		if (elapsed > 10L) {
			pickInitialIMAddress();
			if (this.currentIMAddress == null) {
				DTLog.e("mCurrentIMAddress == null");
				return;
			}
			startSendThread();
		} else {
			AppContext.postDelayed(10L - elapsed, this.reconnectTask);
		}
	}

	private void advanceIMAddress() {
		ArrayList addresses = new ArrayList();

		if (AddressCache.getInstance().imAddressList.size() > 0) {
			Iterator iterator = AddressCache.getInstance().imAddressList.iterator();
			while (iterator.hasNext())
				addresses.add((String) iterator.next());
		}
		if (AddressCache.getInstance().lastIMAddress.length() > 0) {
			addresses.remove(AddressCache.getInstance().lastIMAddress);
			addresses.add(AddressCache.getInstance().lastIMAddress);
		}
		if (AddressCache.getInstance().imAddress.length() > 0) {
			addresses.remove(AddressCache.getInstance().imAddress);
			addresses.add(AddressCache.getInstance().imAddress);
		}
		if (this.defaultIMAddress.length() > 0) {
			addresses.remove(this.defaultIMAddress);
			addresses.add(this.defaultIMAddress);
		}

		if (addresses.size() <= 0) {
			DTLog.e("array.size() <= 0");
			return;
		}

		int index = addresses.indexOf(this.currentIMAddress);
		if (index == -1) {
			this.currentIMAddress = ((String) addresses.get(0));
			return;
		}
		index++;
		if (index == addresses.size()) {
			this.currentIMAddress = null;
			return;
		}
		if (index >= addresses.size()) {
			DTLog.e("index >= array.size()");
			return;
		}
		this.currentIMAddress = ((String) addresses.get(index));
		if (this.currentIMAddress.length() <= 0) {
			DTLog.e("mCurrentIMAddress.length() <= 0");
			return;
		}
		if (!this.currentIMAddress.contains(":")) {
			DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + this.currentIMAddress);
			return;
		}
	}

	/**
	 * Kept in a field so removeCallbacks can cancel a queued reconnect; parseRecvBuffer posts it
	 * with delay 0 on a bad header.
	 */
	private Runnable reconnectTask = new Runnable() {
		public final void run() {
			SocketClient.this.reconnect();
		}
	};

	private void reconnectOnNextAddress() {
		DTLog.d("reconnectWithNextIMAddress");

		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		AppContext.removeCallbacks(this.reconnectTask);
		AppContext.removeCallbacks(this.nextAddressTask);

		closeSubThreads();

		ArrayList addresses = new ArrayList();

		if (AddressCache.getInstance().imAddressList.size() > 0) {
			Iterator iterator = AddressCache.getInstance().imAddressList.iterator();
			while (iterator.hasNext())
				addresses.add((String) iterator.next());
		}
		if (AddressCache.getInstance().lastIMAddress.length() > 0) {
			addresses.remove(AddressCache.getInstance().lastIMAddress);
			addresses.add(AddressCache.getInstance().lastIMAddress);
		}
		if (AddressCache.getInstance().imAddress.length() > 0) {
			addresses.remove(AddressCache.getInstance().imAddress);
			addresses.add(AddressCache.getInstance().imAddress);
		}
		if (this.defaultIMAddress.length() > 0) {
			addresses.remove(this.defaultIMAddress);
			addresses.add(this.defaultIMAddress);
		}

		if (addresses.size() <= 0) {
			DTLog.e("array.size() <= 0");
		} else {
			int index = addresses.indexOf(this.currentIMAddress);
			if (index == -1) {
				this.currentIMAddress = ((String) addresses.get(0));
			} else {
				index++;
				if (index == addresses.size()) {
					this.currentIMAddress = null;
				} else if (index >= addresses.size()) {
					DTLog.e("index >= array.size()");
				} else {
					this.currentIMAddress = ((String) addresses.get(index));
					if (this.currentIMAddress.length() <= 0) {
						DTLog.e("mCurrentIMAddress.length() <= 0");
					} else if (!this.currentIMAddress.contains(":")) {
						DTLog.e("!mCurrentIMAddress.contains(:) , mCurrentIMAddress=" + this.currentIMAddress);
					}
				}
			}
		}
		if (this.currentIMAddress != null) {
			startSendThread();
			return;
		}

		if (this.lastTryConnectTime == 0L) {
			DTLog.e("mLastTryConnectTime == 0");
			return;
		}
		long now = System.currentTimeMillis() / 1000L;
		long elapsed = now - this.lastTryConnectTime;
		if (elapsed > 10L) {
			pickInitialIMAddress();
			if (this.currentIMAddress == null) {
				DTLog.e("mCurrentIMAddress == null");
				return;
			}
			startSendThread();
		} else {
			AppContext.postDelayed(10L - elapsed, this.reconnectTask);
		}
	}

	private void failPendingCommands() {
		this.recvBufferSize = 0;
		synchronized (this.pendingCommands) {
			Iterator pendingIterator = this.pendingCommands.iterator();
			while (pendingIterator.hasNext()) {
				Packet pending = (Packet) pendingIterator.next();
				AppContext.getMainHandler().post(new SendFailedNotifier(this, pending));
			}
			this.pendingCommands.clear();
		}
		synchronized (this.sentCommands) {
			Iterator sentIterator = this.sentCommands.iterator();
			while (sentIterator.hasNext()) {
				Packet sent = (Packet) sentIterator.next();
				AppContext.getMainHandler().post(new NoRecvNotifier(this, sent));
			}
			this.sentCommands.clear();
		}
	}

	/**
	 * Must run on the main thread. Closes any existing connection, marks the client as
	 * Connecting, and then starts a fresh round from the initial address.
	 */
	public final void reconnect() {
		DTLog.d("reconnect");

		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		// Drops queued rotation and reconnect tasks so they cannot act on the round started below.
		AppContext.removeCallbacks(this.reconnectTask);
		AppContext.removeCallbacks(this.nextAddressTask);

		// checkCloseSocket sets the status to None, so listeners then see None followed by
		// Connecting.
		if (getStatus() != SocketStatus.None)
			checkCloseSocket();

		// The status is set before the thread starts, so a fast connect's Connected is not
		// overwritten with Connecting.
		setStatus(SocketStatus.Connecting);

		checkReconnect();
	}

	/**
	 * pickInitialIMAddress restarts the round clock and chooses the first candidate. An empty or
	 * portless choice is only logged, and connectSocket then returns without connecting.
	 */
	private void checkReconnect() {
		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		pickInitialIMAddress();
		startSendThread();
	}

	/**
	 * Runs on the receive thread bound in connectSocket. Each read fills the free space after the
	 * held bytes: with 40 bytes held, RecvIMSDK gets offset 40 and room for 2008.
	 */
	void receiveLoop() {
		DTLog.d("recvThread");
		do {
			DTLog.d("begin RecvIMSDK");
			int recvBufferSpace;
			synchronized (this.lock) {
				if ((this.sendThread == null)
						|| (this.sendThread.getRecvThread() != Thread.currentThread())
						|| (this.sendThread.isStopRequested()))
					return;
				recvBufferSpace = 2048 - this.recvBufferSize;
			}
			int recvSize = IMProtocol.RecvIMSDK(this.recvBuffer, this.recvBufferSize, recvBufferSpace);
			DTLog.d("end RecvIMSDK");
			DTLog.d("TCP recvSize:" + recvSize);
			// RecvIMSDK can block for a long time, so a thread that was replaced or stopped
			// meanwhile returns here without touching the buffer.
			synchronized (this.lock) {
				if ((this.sendThread == null)
						|| (this.sendThread.getRecvThread() != Thread.currentThread())
						|| (this.sendThread.isStopRequested()))
					return;
			}
			// A result of zero or less is treated as a lost connection. The reset is posted only
			// while this thread is still bound, even if a stop was requested.
			if (recvSize <= 0) {
				synchronized (this.lock) {
					if ((this.sendThread != null)
							&& (this.sendThread.getRecvThread() == Thread.currentThread()))
						AppContext.getMainHandler().post(new ResetStateRunnable(this));
				}
				return;
			}

			synchronized (this.lock) {
				if ((this.sendThread == null)
						|| (this.sendThread.getRecvThread() != Thread.currentThread())
						|| (this.sendThread.isStopRequested()))
					return;
			}

			// Counts the new bytes, then parses every complete frame now held.
			this.recvBufferSize = (recvSize + this.recvBufferSize);
			parseRecvBuffer();

			synchronized (this.lock) {
				if ((this.sendThread != null)
						&& (this.sendThread.getRecvThread() == Thread.currentThread())
						&& (!this.sendThread.isStopRequested()))
					continue;
				return;
			}
		} while (true);
	}

	private void connectSocket() {
		if (this.currentIMAddress == null) {
			DTLog.e("mCurrentIMAddress == null");
			return;
		}

		if (!this.currentIMAddress.contains(":")) {
			DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress="
					+ this.currentIMAddress);
			return;
		}

		String[] parts = this.currentIMAddress.split(":");
		if (parts.length != 2) {
			DTLog.e("arrayStrings.length != 2");
			return;
		}

		int port = Integer.parseInt(parts[1]);
		if (port <= 0) {
			DTLog.e("port <= 0");
			return;
		}

		synchronized (this.lock) {
			if ((this.sendThread == null)
					|| (this.sendThread.isStopRequested())
					|| (Thread.currentThread() != this.sendThread))
				return;
		}

		// InitIMSDK blocks, so identity is checked both before and after it: closeSubThreads may
		// have replaced this thread while it waited.
		int rtnCode = IMProtocol.InitIMSDK(parts[0], port);

		synchronized (this.lock) {
			if ((this.sendThread == null)
					|| (this.sendThread.isStopRequested())
					|| (Thread.currentThread() != this.sendThread))
				return;
		}

		// A negative result hands control to the main thread, through NextAddressRescheduler, to
		// try the next candidate.
		if (rtnCode < 0) {
			AppContext.getMainHandler().post(new NextAddressRescheduler(this));
			return;
		}

		synchronized (this.lock) {
			if ((this.sendThread == null)
					|| (this.sendThread.isStopRequested())
					|| (Thread.currentThread() != this.sendThread))
				return;
		}

		DTLog.d("connected");

		// Set from this thread; setStatus also cancels the pending nextAddressTask.
		setStatus(SocketStatus.Connected);

		// Created outside the lock but started only after it is bound, so its first check in
		// receiveLoop already recognises it.
		StoppableThread recvThread = new StoppableThread(new ReceiveLoopRunnable(this));
		synchronized (this.lock) {
			if ((this.sendThread == null)
					|| (this.sendThread.isStopRequested())
					|| (Thread.currentThread() != this.sendThread))
				return;
			// Binds the receive thread to the send thread, so receiveLoop's getRecvThread() checks
			// recognise it as the live reader.
			this.sendThread.setRecvThread(recvThread);
		}

		recvThread.start();

		// The same thread now becomes the sender.
		sendLoop();
	}

	/**
	 * The send loop of the thread created by startSendThread (or by continueSending): drains
	 * pendingCommands until told to stop or a send fails.
	 */
	private void sendLoop() {
		Packet packet;
		do {
			packet = null;

			synchronized (this.pendingCommands) {
				int pendingCount = this.pendingCommands.size();
				if (pendingCount > 0) {
					packet = (Packet) this.pendingCommands.get(0);
					this.pendingCommands.remove(0);
				}
			}

			// Packets are sent strictly in queue order, one at a time.
			if (packet != null) {
				byte[] buffer = packet.getBuffer();
				if (buffer == null) {
					DTLog.e("buffer == null");
					return;
				}
				if (buffer.length == 0) {
					DTLog.e("buffer.length == 0");
					return;
				}
				if (packet.getCommandType() == 0) {
					DTLog.e("cmd.getCmdTypeValue() == 0");
					return;
				}

				DTLog.d("TCP Send CmdType:" + packet.getClass().getSimpleName() + " " + packet.getCommandType() + "\n TCP Send Json:" + packet.getJsonText());

				int len = packet.getBufferLength();
				synchronized (this.lock) {
					if ((this.sendThread == null)
							|| (this.sendThread.isStopRequested())
							|| (this.sendThread != Thread.currentThread()))
						return;
				}
				// Recorded before sending: the reply can arrive before SendIMSDK returns.
				synchronized (this.sentCommands) {
					this.sentCommands.add(packet);
				}
				// A result of 0 means success; any other value ends this loop.
				int result = IMProtocol.SendIMSDK(buffer, 0, len);
				DTLog.d("TCP length:" + len);
				DTLog.d("TCP Send Result:" + result);

				// Re-checked after the send so a thread stopped or replaced meanwhile neither
				// reports the failure nor goes on sending.
				synchronized (this.lock) {
					if ((this.sendThread == null)
							|| (this.sendThread.isStopRequested()))
						return;
					if (this.sendThread != Thread.currentThread()) {
						return;
					}
				}
				if (result != 0) {
					// Unless closeSubThreads has already failed it with the other sent packets
					synchronized (this.sentCommands) {
						if (this.sentCommands.remove(packet)) {
							AppContext.getMainHandler().post(new ResumingSendFailedNotifier(this, packet));
						}
					}
					return;
				}
			} else {
				// Checks the stop state before sleeping so a stopped thread exits instead of
				// waiting.
				synchronized (this.lock) {
					if ((this.sendThread == null)
							|| (this.sendThread.isStopRequested())
							|| (this.sendThread != Thread.currentThread()))
						return;
				}
				synchronized (this.pendingCommands) {
					try {
						// Woken by notifyAll in sendPacket. InterruptedException is swallowed, and
						// the loop re-checks the queue and its stop state. A packet queued since the
						// check above is sent without waiting.
						if (this.pendingCommands.isEmpty())
							this.pendingCommands.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		} while (true);
	}

	/**
	 * Runs on the main thread after a failed send ended the send loop. While the connection is
	 * still up, a new send thread takes over the receive thread and drains the queue again.
	 */
	final void continueSending() {
		if (getStatus() != SocketStatus.Connected) {
			return;
		}

		synchronized (this.lock) {
			if ((this.sendThread == null) || (this.sendThread.isStopRequested()))
				return;
			SendThread thread = new SendThread(new Runnable() {
				public final void run() {
					SocketClient.this.sendLoop();
				}
			});
			// The new thread takes over the existing receive thread, so receiveLoop's
			// getRecvThread() checks keep passing.
			thread.setRecvThread((StoppableThread) this.sendThread.getRecvThread());
			// From now on the old send thread's identity checks fail.
			this.sendThread = thread;
			thread.start();
		}
	}

	/**
	 * Does nothing while a send thread exists; callers clear it through closeSubThreads or the
	 * reset paths.
	 */
	private void startSendThread() {
		DTLog.d("startSendThread");

		synchronized (this.lock) {
			if (this.sendThread != null)
				return;
		}

		synchronized (this.lock) {
			this.sendThread = new SendThread(new Runnable() {
				public final void run() {
					SocketClient.this.connectSocket();
				}
			});
			this.sendThread.start();
		}

		DTLog.d("Try connect " + this.currentIMAddress);

		// Rearms the rotation timer for this attempt; only reaching Connected cancels it.
		AppContext.removeCallbacks(this.nextAddressTask);
		AppContext.postDelayed(3L, this.nextAddressTask);
	}

	private void dispatchResult(RecvResult recvResult) {
		AppContext.getMainHandler().post(new RecvResultDispatcher(this, recvResult));
	}

	/**
	 * Runs on the receive thread and loops so that one read holding several frames is fully
	 * consumed; a partial frame is kept for the next read.
	 */
	final void parseRecvBuffer() {
		do {
			// Fewer than 24 bytes cannot hold a header, so it waits for more data.
			if (this.recvBufferSize < 24)
				return;

			int dataLen = 0;
			int cmdTypeValue = 0;
			int verValue = 0;
			int serialNumber = 0;
			long errCode = 0;

			// 24-byte big-endian header: length, command type, version, serial number, result code
			for (int i = 0; i < 2; ++i) {
				// Two bytes at a time, big-endian: bytes 0x00 0x40 give dataLen 64. That length
				// includes the 24 header bytes, leaving 40 bytes of JSON. Bytes 12 to 23 are not
				// read.
				int value = this.recvBuffer[i];
				dataLen = dataLen * 256 + (value & 0xFF);
			}
			for (int i = 0; i < 2; ++i) {
				int value = this.recvBuffer[(i + 2)];
				cmdTypeValue = cmdTypeValue * 256 + (value & 0xFF);
			}
			for (int i = 0; i < 2; ++i) {
				int value = this.recvBuffer[(i + 4)];
				verValue = verValue * 256 + (value & 0xFF);
			}
			for (int i = 0; i < 2; ++i) {
				int value = this.recvBuffer[(i + 6)];
				serialNumber = serialNumber * 256 + (value & 0xFF);
			}
			for (int i = 0; i < 4; ++i) {
				long value = this.recvBuffer[(i + 8)] & 0xFF;
				errCode = value + (errCode << 8);
			}

			// A malformed header (too long, version over 10, shorter than the header, or command
			// type 0) stops parsing and schedules an immediate reconnect.
			if (dataLen > 2048) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: length>2048");
				AppContext.removeCallbacks(this.reconnectTask);
				AppContext.postDelayed(0L, this.reconnectTask);
				return;
			}

			if (verValue > 10) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: version>10");
				AppContext.removeCallbacks(this.reconnectTask);
				AppContext.postDelayed(0L, this.reconnectTask);
				return;
			}

			if (dataLen < 24) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: length<24");
				AppContext.removeCallbacks(this.reconnectTask);
				AppContext.postDelayed(0L, this.reconnectTask);
				return;
			}

			if (cmdTypeValue == 0) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: cmdTypeValue=0");
				AppContext.removeCallbacks(this.reconnectTask);
				AppContext.postDelayed(0L, this.reconnectTask);
				return;
			}

			// The frame has not fully arrived yet; the bytes stay and the next read completes it.
			if (dataLen > this.recvBufferSize) {
				DTLog.e(cmdTypeValue + " DTSocket recv error: length > mRecvBufferContentSize");
				return;
			}

			final String json;

			try {
				// A frame of exactly 24 bytes gives an empty string.
				json = new String(this.recvBuffer, 24, dataLen - 24, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				DTLog.e(e.getMessage());
				DTLog.d(e.toString());
				return;
			}

			DTLog.d(cmdTypeValue + " DTSocket recv Code: " + errCode + " " + "\n recv Json:" + json);

			// A non-zero serial number marks a reply to a sent packet; zero marks a server push.
			if (serialNumber > 0) {
				Packet command = null;
				synchronized (this.sentCommands) {
					Iterator iterator = this.sentCommands.iterator();
					while (iterator.hasNext()) {
						Packet sent = (Packet) iterator.next();
						if ((sent.getCommandType() == cmdTypeValue)
								&& (sent.getSerialNumber() == serialNumber)) {
							command = sent;
							// Removing from the list while iterating is followed at once by break,
							// so the iterator is never advanced again.
							this.sentCommands.remove(sent);
							break;
						}
					}
				}

				if (command != null) {
					RecvResult recvResult = new RecvResult();
					// A reply with no body leaves json null.
					if (dataLen > 24)
						recvResult.json = json;
					recvResult.code = errCode;
					recvResult.command = command;

					AppContext.getMainHandler().post(new RecvResultDispatcher(this, recvResult));
				}
			} else {
				PacketAdapter cmdPush = findPushCommand(cmdTypeValue);
				if (cmdPush == null) {
					DTLog.e("cmdPush == null");
					// An unknown push type is skipped, so the frames after it are still read.
					skipFrame(dataLen);
					continue;
				}

				JSONObject jsonObj = null;
				try {
					if (json.length() > 0)
						jsonObj = new JSONObject(json);
					else
						jsonObj = new JSONObject();
				} catch (JSONException e) {
					e.printStackTrace();
					DTLog.e(e.getMessage() + " json:" + json);
					skipFrame(dataLen);
					continue;
				}
				final PacketAdapter tmpCmdPush = cmdPush;
				final JSONObject tmpJson = jsonObj;

				AppContext.getMainHandler().post(new Runnable() {
					public final void run() {
						DTLog.d("OnRecv Push:"  + tmpCmdPush.getClass().getSimpleName());
						DTLog.d("OnRecv Push:" + json);
						try {
							tmpCmdPush.onResponse(tmpJson);
						} catch (JSONException e) {
							e.printStackTrace();
							DTLog.e(e.getMessage() + " cmdPush.onRecv error!");
						}
					}
				});
			}

			if (this.recvBufferSize < dataLen) {
				DTLog.e("mRecvBufferContentSize < length");
				return;
			}

			int remainSize = this.recvBufferSize - dataLen;

			// Moves the remaining bytes to the front: with 100 bytes held and a 64-byte frame, 36
			// bytes shift down and recvBufferSize becomes 36.
			if (remainSize > 0) {
				for (int i = 0; i < remainSize; ++i)
					this.recvBuffer[i] = this.recvBuffer[i + dataLen];
				this.recvBufferSize = remainSize;
			} else {
				this.recvBufferSize = 0;
			}
		} while (true);
	}

	/**
	 * Drops the complete frame of dataLen bytes at the front of recvBuffer.
	 */
	private void skipFrame(int dataLen) {
		int remainSize = this.recvBufferSize - dataLen;
		for (int i = 0; i < remainSize; ++i)
			this.recvBuffer[i] = this.recvBuffer[i + dataLen];
		this.recvBufferSize = remainSize;
	}

	/**
	 * Starts a round and stamps its time in seconds. Priority is: first entry of imAddressList,
	 * then lastIMAddress, imAddress and defaultIMAddress. The format checks only log, and the
	 * chosen value stays.
	 */
	private void pickInitialIMAddress() {
		this.currentIMAddress = null;
		this.lastTryConnectTime = (System.currentTimeMillis() / 1000L);

		if (AddressCache.getInstance().imAddressList.size() > 0) {
			// Only the first list entry is taken here; later entries are reached through
			// reconnectWithNextAddress.
			this.currentIMAddress = ((String) AddressCache.getInstance().imAddressList.get(0));
			if (this.currentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!this.currentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + this.currentIMAddress);
				return;
			}
		} else if (AddressCache.getInstance().lastIMAddress.length() > 0) {
			this.currentIMAddress = AddressCache.getInstance().lastIMAddress;
			if (this.currentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!this.currentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + this.currentIMAddress);
				return;
			}
		} else if (AddressCache.getInstance().imAddress.length() > 0) {
			this.currentIMAddress = AddressCache.getInstance().imAddress;
			if (this.currentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!this.currentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + this.currentIMAddress);
				return;
			}
		} else {
			this.currentIMAddress = this.defaultIMAddress;
			if (this.currentIMAddress.length() == 0) {
				DTLog.e("mCurrentIMAddress.length() == 0");
				return;
			}
			if (!this.currentIMAddress.contains(":")) {
				DTLog.e("!mCurrentIMAddress.contains(:),mCurrentIMAddress=" + this.currentIMAddress);
				return;
			}
		}
	}

	/**
	 * Main thread only, and a no-op when already None. It closes the threads and fails all
	 * packets, then notifies None.
	 */
	public final void checkCloseSocket() {
		DTLog.d("checkCloseSocket");

		if (!AppContext.isOnMainThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}

		if (getStatus() == SocketStatus.None) {
			return;
		}

		closeSubThreads();

		setStatus(SocketStatus.None);
	}

	/**
	 * Stops and nulls sendThread under the lock. Threads blocked in native calls find this on
	 * their next identity check. Queued packets are told SendFailed and sent ones NoRecv, on the
	 * main thread.
	 */
	final void closeSubThreads() {
		DTLog.d("checkCloseSubThreads");

		if (getStatus() == SocketStatus.None) {
			DTLog.e("getStatus() == DTSocketStatus.None");
			return;
		}

		synchronized (this.lock) {
			if (this.sendThread == null)
				return;
			this.sendThread.requestStop();
			this.sendThread = null;
		}

		// Old partial-frame bytes are discarded so they cannot prefix the next connection's data.
		this.recvBufferSize = 0;

		synchronized (this.pendingCommands) {
			Iterator iterator = this.pendingCommands.iterator();
			while (iterator.hasNext()) {
				Packet packet = (Packet) iterator.next();
				AppContext.getMainHandler().post(new SendFailedNotifier(this, packet));
			}
			this.pendingCommands.clear();
		}

		synchronized (this.sentCommands) {
			Iterator iterator = this.sentCommands.iterator();
			while (iterator.hasNext()) {
				Packet packet = (Packet) iterator.next();
				AppContext.getMainHandler().post(new NoRecvNotifier(this, packet));
			}
			this.sentCommands.clear();
		}
	}

	public final SocketStatus getStatus() {
		synchronized (this.lock) {
			return this.status;
		}
	}

	/**
	 * Carries a matched reply to RecvResultDispatcher: the server's result code, the body (null
	 * when empty) and the original packet.
	 */
	final class RecvResult {
		public long code;
		public String json;
		public Packet command;

		private RecvResult() {
		}
	}

	/**
	 * None before the first connect and after a close; Connecting from reconnect until
	 * connectSocket succeeds; then Connected.
	 */
	public enum SocketStatus {
		None(0), Connecting(1), Connected(2);

		private final int value;

		private SocketStatus(int value) {
			this.value = value;
		}

		private int getValue() {
			return this.value;
		}
	}
}
