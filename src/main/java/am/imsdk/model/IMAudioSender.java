/*
 * Records microphone audio to an AMR-NB file and sends it as an audio message to a user or a team
 * group. The singleton keeps a list of recorders but trims it to one: each start discards earlier
 * recorders, and stopRecording stops the last one and then empties the list. Each IMAudioRecorder
 * writes a MediaRecorder's output to a local file from IMAudiosMgr, and polls amplitude every 200
 * ms on the main handler to post volume notifications and count duration. After a stop that sends,
 * it polls every 300 ms until the file can be read, then stores an unsent message in the local
 * history, posts notifications and starts a send action whose callbacks report to the
 * OnAudioSenderListener.
 */
package am.imsdk.model;

import app.context.AppContext;
import am.imsdk.action.ActionBase;
import am.imsdk.d.msgtask.FileMsgSendAction;
import am.imsdk.d.msgtask.SendTeamFileMsgTask;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMAudioSender {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile IMAudioSender sSingleton = null;

	private IMAudioSender() {
		mAryAudioRecorders = new ArrayList<IMAudioSender.IMAudioRecorder>();
	}

	/**
	 * The first check skips the lock once the instance exists, and the second check inside the
	 * lock stops two threads from each creating one.
	 */
	public static IMAudioSender getInstance() {
		if (sSingleton == null) {
			synchronized (IMAudioSender.class) {
				if (sSingleton == null) {
					sSingleton = new IMAudioSender();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * onRecordSuccess fires after a stop without sending, or once sending has begun.
	 * onRecordFailure fires when the file stays unreadable too long. onSendSuccess or
	 * onSendFailure fires at most once per recorder, when the send action ends.
	 */
	public static interface OnAudioSenderListener {
		public void onRecordSuccess();

		public void onRecordFailure(String errorInfo);

		public void onSendSuccess();

		public void onSendFailure(String errorInfo);
	}

	/**
	 * Stops any playback and discards unfinished recordings, so only one recorder is active at a
	 * time. Returns false when the ID is rejected or the recorder cannot be prepared or started.
	 */
	public final boolean startRecordingToUser(String toCustomUserID) {
		IMAudioPlayer.getInstance().stop();
		
		// Leftover recorders are stopped without sending, so their MediaRecorder is released
		// before a new one takes the microphone.
		if (mAryAudioRecorders.size() > 0) {
			DTLog.e("mAryAudioRecorders.size() > 0");

			for (IMAudioRecorder audioRecorder : mAryAudioRecorders) {
				audioRecorder.stopRecording(false, 0L, null, 0L);
			}
		}

		mAryAudioRecorders.clear();

		long clientTime = System.currentTimeMillis() / 1000;
		IMAudioRecorder audioRecorder = new IMAudioRecorder(clientTime);
		if (!audioRecorder.startRecordingToUser(toCustomUserID)) {
			DTLog.e("!audioRecorder.startRecordingToUser(toCustomUserID) , toCustomUserID="
					+ toCustomUserID);
			return false;
		}

		// The recorder is kept only after it has started, so every recorder in the list has an
		// mAudio and a MediaRecorder when stopRecording reaches it.
		mAryAudioRecorders.add(audioRecorder);
		return true;
	}

	/**
	 * Works like startRecordingToUser, but the recorder is bound to a group ID instead of a user
	 * ID.
	 */
	public final boolean startRecordingToGroup(String toGroupID) {
		IMAudioPlayer.getInstance().stop();

		if (mAryAudioRecorders.size() > 0) {
			DTLog.e("mAryAudioRecorders.size() > 0");

			for (IMAudioRecorder audioRecorder : mAryAudioRecorders) {
				audioRecorder.stopRecording(false, 0L, null, 0L);
			}
		}

		mAryAudioRecorders.clear();

		long clientTime = System.currentTimeMillis() / 1000;
		IMAudioRecorder audioRecorder = new IMAudioRecorder(clientTime);
		if (!audioRecorder.startRecordingToGroup(toGroupID)) {
			DTLog.e("!audioRecorder.startRecordingToGroup(toGroupID) , toGroupID="
					+ toGroupID);
			return false;
		}

		mAryAudioRecorders.add(audioRecorder);
		return true;
	}

	/**
	 * Only the newest recorder is stopped with the caller's arguments. Any older ones are stopped
	 * without sending and dropped first. The method returns false when no recorder is active, for
	 * example when it is called twice in a row.
	 */
	public final boolean stopRecording(boolean needSend, long timeoutInterval,
			OnAudioSenderListener audioSenderListener, long stopActionClientTime) {

		if (mAryAudioRecorders.size() > 1) {
			DTLog.e("mAryAudioRecorders.size() > 1");

			for (int i = 0; i < mAryAudioRecorders.size() - 1; i++) {
				Object obj = mAryAudioRecorders.get(i);
				if (!(obj instanceof IMAudioRecorder)) {
					DTLog.e("!(audioRecorder instanceof IMAudioRecorder)");
					return false;
				}

				IMAudioRecorder audioRecorder = (IMAudioRecorder) obj;
				audioRecorder.stopRecording(false, 0L, null, 0L);
			}

			// Removing from the front keeps the last, newest recorder at index 0 for the
			// single-recorder path below.
			while (mAryAudioRecorders.size() > 1) {
				mAryAudioRecorders.remove(0);
			}
		}

		if (!(mAryAudioRecorders.size() == 1)) {
			DTLog.e("mAryAudioRecorders.size() != 1");
			return false;
		}

		Object obj = mAryAudioRecorders.get(0);
		if (!(obj instanceof IMAudioRecorder)) {
			DTLog.e("!(audioRecorder instanceof IMAudioRecorder)");
			return false;
		}

		IMAudioRecorder audioRecorder = (IMAudioRecorder) obj;
		boolean stopped = audioRecorder.stopRecording(needSend, timeoutInterval,
				audioSenderListener, stopActionClientTime);

		// The list is cleared even when the stop fails, so a later stopRecording returns false
		// instead of stopping the same recorder again.
		mAryAudioRecorders.clear();
		return stopped;
	}

	private ArrayList<IMAudioRecorder> mAryAudioRecorders = null;

	/**
	 * One recording and its send. mIsSendingMsg is true while a send action is running. mIsOver
	 * becomes true once the result has been reported, and later callbacks or trySendMsg calls are
	 * then ignored.
	 */
	static class IMAudioRecorder {
		MediaRecorder mMediaRecorder;
		IMAudio mAudio;
		boolean mIsOver = false;
		boolean mIsSendingMsg = false;

		public IMAudioRecorder(long startTime) {
			super();
		}

		private boolean startRecordingToUser(String toCustomUserID) {
			if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID) , toCustomUserID="
						+ toCustomUserID);
				return false;
			}

			// The volume loop is posted before recording starts. It ends on its own once
			// mMediaRecorder is null, including when the start below fails.
			AppContext.getMainHandler().postDelayed(mUpdateVolumeRunnable, 200);
			mToCustomUserID = toCustomUserID;
			return privateStartRecording();
		}

		private boolean startRecordingToGroup(String toGroupID) {
			if (!IMParamJudge.isGroupIDLegal(toGroupID)) {
				DTLog.e("!IMParamJudge.isGroupIDLegal(toGroupID), toGroupID="
						+ toGroupID);
				return false;
			}

			AppContext.getMainHandler().postDelayed(mUpdateVolumeRunnable, 200);
			mToGroupID = toGroupID;
			return privateStartRecording();
		}

		/**
		 * Exactly one of mToCustomUserID or mToGroupID is set by the callers above. A recorder can
		 * only be started once, because a non-null mMediaRecorder is rejected.
		 */
		public boolean privateStartRecording() {
			if (!(IMParamJudge.isCustomUserIDLegal(mToCustomUserID) || IMParamJudge
					.isGroupIDLegal(mToGroupID))) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(mToCustomUserID) && !IMParamJudge.isGroupIDLegal(mToGroupID) , mToCustomUserID="
						+ mToCustomUserID + " mToGroupID=" + mToGroupID);
				return false;
			}

			if (mMediaRecorder != null) {
				DTLog.e("mMediaRecorder != null");
				return false;
			}

			// MediaRecorder needs the source, then the output format, then the encoder, and all of
			// these before prepare.
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			// The audio object supplies the local path the recorder writes to; the same object is
			// later read back with readFromFile and its mFileID goes into the message.
			mAudio = IMAudiosMgr.getInstance().getAudio((byte[]) null);

			mMediaRecorder.setOutputFile(mAudio.getLocalFullPath());
			mMediaRecorder.setOnErrorListener(null);
			try {
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				DTLog.e("mMediaRecorder.prepare error!");
				mMediaRecorder.release();
				mMediaRecorder = null;
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("mMediaRecorder.prepare error!");
				mMediaRecorder.release();
				mMediaRecorder = null;
				return false;
			}

			try {
				mMediaRecorder.start();
			} catch (RuntimeException e) {
				// Another app may hold the microphone; the recorder is released as after a failed
				// prepare.
				mMediaRecorder.release();
				mMediaRecorder = null;
				return false;
			}
			return true;
		}

		public boolean stopRecording(boolean needSend, long timeoutInterval,
				OnAudioSenderListener audioSenderListener,
				long stopActionClientTime) {
			// The listener and the client time are stored before any check, so they apply even
			// when this stop returns false.
			mStopActionClientTime = stopActionClientTime;
			mAudioSenderListener = audioSenderListener;

			// Zero or a negative value keeps the default of 10, which later feeds both the read
			// retry limit and the send action's timeoutSeconds.
			if (timeoutInterval > 0)
				mTimeoutInterval = timeoutInterval;

			if (!mAudio.isLocalFileExist()) {
				DTLog.e("!mAudio.isLocalFileExist()");
				return false;
			}

			mNeedSend = needSend;

			try {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
				if (!mNeedSend) {
					mIsOver = true;
					if (mAudioSenderListener != null)
						mAudioSenderListener.onRecordSuccess();

					return true;
				}

				// The file is read after a 300 ms delay, not at once, and mOnWriteDataOverRunnable
				// retries if it is not yet readable.
				AppContext.getMainHandler().postDelayed(
						mOnWriteDataOverRunnable, 300);

				return true;
			} catch (Exception e) {
				// A stop right after the start throws; the recorder is still released, which also
				// ends the volume loop, and the stop fails.
				if (mMediaRecorder != null) {
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
			}

			return false;
		}

		/**
		 * Retries every 300 ms until readFromFile succeeds or the retry count passes the limit,
		 * then hands over to trySendMsg.
		 */
		Runnable mOnWriteDataOverRunnable = new Runnable() {
			@Override
			public void run() {
				if (!mAudio.readFromFile()) {
					mAudioReadTryTimes++;
					long maxCount = 3;

					if (mTimeoutInterval > 0) {
						// The limit is about the timeout in seconds divided by 0.3 s per try: with
						// the default 10, maxCount is 100 / 3 = 33, so the 34th failed read,
						// roughly 10 s after the stop, reports "Timeout".
						maxCount = mTimeoutInterval * 10 / 3;
					}

					if (mAudioReadTryTimes > maxCount) {
						DTLog.e("mAudioReadTryTimes > maxCount , mAudioReadTryTimes="
								+ mAudioReadTryTimes + " maxCount=" + maxCount);
						if (mAudioSenderListener != null) {
							mAudioSenderListener.onRecordFailure("Timeout");
						}
						return;
					}

					AppContext.getMainHandler().postDelayed(
							mOnWriteDataOverRunnable, 300);
					return;
				}

				trySendMsg();
			}

		};

		int mAudioReadTryTimes = 0;
		long mTimeoutInterval = 10;
		OnAudioSenderListener mAudioSenderListener = null;

		private boolean mNeedSend = false;
		private long mStopActionClientTime = 0;

		/**
		 * Sends only once per recorder and only after a stop that asked for sending; a user target
		 * takes precedence over a group.
		 */
		final void trySendMsg() {
			if (mIsSendingMsg || mIsOver) {
				DTLog.e("mIsSendingMsg || mIsOver");
				return;
			}

			if (!mNeedSend) {
				DTLog.e("!mNeedSend");
				return;
			}

			if (IMParamJudge.isCustomUserIDLegal(mToCustomUserID)) {
				trySendUserMsg();
			} else if (IMParamJudge.isGroupIDLegal(mToGroupID)) {
				trySendTeamMsg();
			} else {
				DTLog.e("!IMParamJudge.isGroupIDLegal(mToGroupID),mToGroupID="
						+ mToGroupID);
				return;
			}

			// onRecordSuccess here means the message has been queued and the send has begun, not
			// that it was delivered.
			if (mAudioSenderListener != null) {
				mAudioSenderListener.onRecordSuccess();
			}
		}

		/**
		 * The unsent message is saved and added to the chat history and recent contacts before the
		 * network send, so the UI can show it right away through the posted notifications.
		 */
		private void trySendUserMsg() {
			JSONObject jsonObject = new JSONObject();
			try {
				// A JSONException here is only logged, and the message is still sent with whatever
				// fields were set.
				jsonObject.put("fileID", mAudio.mFileID);
				jsonObject
						.put("durationInMilliSeconds", mDurationInMilliSeconds);
				jsonObject.put("format", "AMR_NB");
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("jsonObject.put error! fileID=" + mAudio.mFileID
						+ " durationInMilliSeconds="
						+ mDurationInMilliSeconds + " format=AMR_NB");
			}

			// The message is looked up by receiver and stop time, which also becomes the send
			// action's startTime below.
			final IMUserMsg unsentUserMsg = IMUserMsgsMgr.getInstance()
					.getUnsentUserMsg(mToCustomUserID, mStopActionClientTime);
			unsentUserMsg.mToCustomUserID = mToCustomUserID;
			unsentUserMsg.mContent = jsonObject.toString();
			unsentUserMsg.mUserMsgType = IMUserMsg.UserMsgType.Audio;
			unsentUserMsg.saveFile();

			final IMUserChatMsgHistory userChatMsgHistory = IMUserMsgHistoriesMgr
					.getInstance().getUserChatMsgHistory(mToCustomUserID);
			// The history stores the message by its client send time, and the done listener below
			// swaps that entry for the sent message.
			userChatMsgHistory
					.insertUnsentUserMsg(unsentUserMsg.mClientSendTime);
			userChatMsgHistory.saveFile();

			DTNotificationCenter.getInstance().postNotification(
					userChatMsgHistory.getNewMsgNotificationKey());

			IMPrivateRecentContacts.getInstance().insert(mToCustomUserID);
			IMPrivateRecentContacts.getInstance().saveFile();

			DTNotificationCenter.getInstance().postNotification(
					IMPrivateRecentContacts.getInstance().notificationKey());

			FileMsgSendAction fileMsgSendAction = new FileMsgSendAction();
			fileMsgSendAction.doneEndListener = new ActionBase.DoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					// The history entry becomes sent, and the receiver a recent contact, before the
					// mIsOver and mIsSendingMsg checks, so both are updated even when the listener
					// is not notified.
					userChatMsgHistory.replaceUnsentUserMsgToSent(unsentUserMsg);
					userChatMsgHistory.saveFile();

					IMPrivateRecentContacts.getInstance().insert(mToCustomUserID);
					IMPrivateRecentContacts.getInstance().saveFile();
					DTNotificationCenter.getInstance().postNotification(
							IMPrivateRecentContacts.getInstance().notificationKey());

					if (mIsOver) {
						DTLog.e("mIsOver");
						return;
					}

					if (!mIsSendingMsg) {
						DTLog.e("!mIsSendingMsg");
						return;
					}

					mIsSendingMsg = false;
					mIsOver = true;
					if (mAudioSenderListener != null) {
						mAudioSenderListener.onSendSuccess();
					}
				}
			};

			// A failure leaves the history entry unsent and reports the error only once, guarded
			// like the done listener.
			fileMsgSendAction.failedEndListener = new ActionBase.FailedEndListener() {
				@Override
				public void onActionFailedEnd(String errorInfo) {
					if (mIsOver) {
						DTLog.e("mIsOver");
						return;
					}

					if (!mIsSendingMsg) {
						DTLog.e("!mIsSendingMsg");
						return;
					}

					mIsSendingMsg = false;
					mIsOver = true;
					if (mAudioSenderListener != null) {
						mAudioSenderListener.onSendFailure(errorInfo);
					}
				}
			};

			// Set before start so that the callbacks, which check mIsSendingMsg, accept a result
			// from this action.
			mIsSendingMsg = true;

			fileMsgSendAction.userMsg = unsentUserMsg;
			fileMsgSendAction.timeoutSeconds = mTimeoutInterval;
			fileMsgSendAction.startTime = mStopActionClientTime;
			fileMsgSendAction.start();
		}

		private void trySendTeamMsg() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("fileID", mAudio.mFileID);
				jsonObject
						.put("durationInMilliSeconds", mDurationInMilliSeconds);
				jsonObject.put("format", "AMR_NB");
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("jsonObject.put error! fileID=" + mAudio.mFileID
						+ " durationInMilliSeconds="
						+ mDurationInMilliSeconds + " format=AMR_NB");
			}

			// A zero team ID aborts before anything is stored or sent.
			long teamID = DTTool.getTeamIDFromGroupID(mToGroupID);
			if (teamID == 0) {
				DTLog.e("teamID == 0");
				return;
			}

			final IMTeamMsg unsentTeamMsg = IMTeamMsgsMgr.getInstance()
					.getUnsentTeamMsg(teamID, mStopActionClientTime);
			unsentTeamMsg.mTeamID = teamID;
			unsentTeamMsg.mContent = jsonObject.toString();
			unsentTeamMsg.mTeamMsgType = IMTeamMsg.TeamMsgType.Audio;
			unsentTeamMsg.saveFile();

			final IMTeamChatMsgHistory teamChatMsgHistory = IMTeamMsgHistoriesMgr
					.getInstance().getTeamChatMsgHistory(teamID);
			teamChatMsgHistory
					.insertUnsentTeamMsg(unsentTeamMsg.mClientSendTime);
			teamChatMsgHistory.saveFile();

			DTNotificationCenter.getInstance().postNotification(
					teamChatMsgHistory.getNewMsgNotificationKey());

			// Unlike the user path, the recent groups list is updated only here and not again when
			// the send succeeds.
			IMPrivateRecentGroups.getInstance().insert(mToGroupID);
			IMPrivateRecentGroups.getInstance().saveFile();
			DTNotificationCenter.getInstance().postNotification(
					"IMMyRecentGroupsDataChanged");

			SendTeamFileMsgTask sendTeamFileMsgTask = new SendTeamFileMsgTask();
			// Marks the history entry as sent before the mIsOver and mIsSendingMsg checks, so the
			// history is updated even if the listener is not notified.
			sendTeamFileMsgTask.doneEndListener = new ActionBase.DoneEndListener() {
				@Override
				public void onActionDoneEnd() {
					teamChatMsgHistory
							.replaceUnsentTeamMsgToSent(unsentTeamMsg);
					teamChatMsgHistory.saveFile();

					if (mIsOver) {
						DTLog.e("mIsOver");
						return;
					}

					if (!mIsSendingMsg) {
						DTLog.e("!mIsSendingMsg");
						return;
					}

					mIsSendingMsg = false;
					mIsOver = true;
					if (mAudioSenderListener != null) {
						mAudioSenderListener.onSendSuccess();
					}
				}
			};

			sendTeamFileMsgTask.failedEndListener = new ActionBase.FailedEndListener() {
				@Override
				public void onActionFailedEnd(String errorInfo) {
					if (mIsOver) {
						DTLog.e("mIsOver");
						return;
					}

					if (!mIsSendingMsg) {
						DTLog.e("!mIsSendingMsg");
						return;
					}

					mIsSendingMsg = false;
					mIsOver = true;
					if (mAudioSenderListener != null) {
						mAudioSenderListener.onSendFailure(errorInfo);
					}
				}
			};

			mIsSendingMsg = true;
			sendTeamFileMsgTask.teamMsg = unsentTeamMsg;
			sendTeamFileMsgTask.timeoutSeconds = mTimeoutInterval;
			sendTeamFileMsgTask.startTime = mStopActionClientTime;
			sendTeamFileMsgTask.start();
		}

		private String mToCustomUserID;
		private String mToGroupID;
		/**
		 * Grows by 200 for each volume tick, so it approximates the recording length: 15 ticks
		 * give 3000 ms.
		 */
		long mDurationInMilliSeconds = 0;

		/**
		 * Runs every 200 ms on the main handler while mMediaRecorder is non-null, and posts the
		 * level under "volumeUpdated".
		 */
		Runnable mUpdateVolumeRunnable = new Runnable() {
			@Override
			public void run() {
				if (mMediaRecorder == null)
					return;

				// Amplitude in decibels, capped at 100
				double amplitude = mMediaRecorder.getMaxAmplitude();
				double db = 0;
				// Amplitudes of 1 or less are reported as 0, which also keeps log10 away from
				// zero. For example, an amplitude of 1000 gives 20 × 3 = 60.
				if (amplitude > 1) {
					db = 20 * Math.log10(amplitude);
				}

				int vol = (int) db;
				if (vol > 100) {
					vol = 100;
				}

				DTNotificationCenter.getInstance().postNotification(
						"volumeUpdated", Integer.valueOf(vol));

				// Posting the next tick before adding to the duration keeps the loop going. The
				// tick after the recorder is released stops without posting again or counting.
				AppContext.getMainHandler().postDelayed(mUpdateVolumeRunnable,
						200);
				mDurationInMilliSeconds += 200;
			}
		};
	}
}
