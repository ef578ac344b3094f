/*
 * Plays the audio attached to a user or team chat message through one shared Android MediaPlayer,
 * and reports a message's audio length in seconds. play checks the message kind and looks up the
 * file ID's IMAudio in IMAudiosMgr. It requires a non-empty buffer and an existing local file,
 * releases any earlier player, prepares asynchronously and starts in the prepared callback. play,
 * stop and the callbacks share mMediaPlayer and mCompletionListener. Each callback compares its
 * player with mMediaPlayer, so events from a replaced player are ignored.
 */
package am.imsdk.model;

import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;

import android.media.MediaPlayer;

import java.io.IOException;

import org.json.JSONException;

public final class IMAudioPlayer {
    /**
     * volatile so that, with the double-checked locking in getInstance, other threads see a fully
     * built instance.
     */
    private volatile static IMAudioPlayer singleton;

    private IMAudioPlayer() {
    }

    public static IMAudioPlayer getInstance() {
        if(singleton == null) {
            synchronized(IMAudioPlayer.class) {
                // A second check inside the lock keeps two threads that both passed the first
                // check from creating two instances.
                if (singleton == null) {
                    singleton = new IMAudioPlayer();
                }
            }
        }
        return singleton;
    }

    /**
     * Only one player exists at a time: play replaces it, and stop or completion releases it and
     * sets it to null.
     */
    private MediaPlayer mMediaPlayer;//音频播放器
    /**
     * Kept in a field rather than captured by the callback, so stop() can clear it and a stopped
     * playback never reports completion.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener;//媒体音频回放完成的监听器

    /**
     * The audio chosen by the latest play call; its local path becomes the data source.
     */
    private IMAudio mAudio;

    /**
     * Returning true only means async preparation has begun; playback starts later in onPrepared.
     * Any failed check or data-source error returns false.
     */
    public final boolean play(IMBaseMsg baseMsg, MediaPlayer.OnCompletionListener completionListener) {
        if(baseMsg instanceof IMUserMsg) {
            IMUserMsg userMsg = (IMUserMsg) baseMsg;
            if(userMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
                DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio" + ",userMsg.mUserMsgType=" + userMsg.mUserMsgType);
                return false;
            }
        }
        else if(baseMsg instanceof IMTeamMsg) {
            IMTeamMsg teamMsg = (IMTeamMsg) baseMsg;
            if(teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Audio) {
                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio");
                return false;
            }
        }
        else {
            // Anything that is neither a user nor a team message is rejected here.
            DTLog.e("!(baseMsg instanceof IMTeamMsg)");
            return false;
        }

        String fileID = baseMsg.getFileID();
        if(!IMParamJudge.isFileIDLegal(fileID)) {
            DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
            return false;
        }

        mAudio = IMAudiosMgr.getInstance().getAudio(fileID);
        if(mAudio == null) {
            DTLog.e("mAudio == null");
            return false;
        }
        if(mAudio.mBuffer == null) {
            DTLog.e("mAudio.mBuffer == null");
            return false;
        }
        if(!mAudio.isLocalFileExist()) {
            DTLog.e("!mAudio.isLocalFileExist()");
            return false;
        }
        if(mAudio.mBuffer.length == 0) {
            DTLog.e("mAudio.mBuffer.length == 0");
            return false;
        }

        // The old player is stopped and released first, so two audios never play at once.
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                //如果调用此方法前没有调用prepare()(prepare()尚未执行完成或prepare()还没调用)方法，将出现异常
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = new MediaPlayer();
        mCompletionListener = completionListener;
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //判断是否还是当前播放的那个 mMediaPlayer
                if(mMediaPlayer != mp) {
                    return;
                }

                // The caller's listener gets the player before release; the fields are then
                // cleared so a later play starts from empty state.
                if(mCompletionListener != null) {
                    mCompletionListener.onCompletion(mMediaPlayer);
                }

                mMediaPlayer.release();
                mMediaPlayer = null;
                mCompletionListener = null;
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A player replaced by a newer play call may still finish preparing; it must not
                // start playing.
                if(mMediaPlayer != mp) {
                    DTLog.e("mMediaPlayer != mp");
                    return;
                }

                mMediaPlayer.start();
            }
        });
        try {
            mMediaPlayer.setDataSource(mAudio.getLocalFullPath());
            // prepareAsync returns at once; start() runs in onPrepared when preparation ends.
            mMediaPlayer.prepareAsync();

            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

            DTLog.e("mMediaPlayer.setDataSource error!" + " dataSource=" + mAudio.getLocalFullPath());
            // Each failure branch releases the new player before returning false.
            mMediaPlayer.release();

            return false;
        } catch (SecurityException e) {
            e.printStackTrace();

            DTLog.e("mMediaPlayer.setDataSource error!" + " dataSource=" + mAudio.getLocalFullPath());
            mMediaPlayer.release();

            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();

            DTLog.e("mMediaPlayer.setDataSource error!" + " dataSource=" + mAudio.getLocalFullPath());
            mMediaPlayer.release();

            return false;
        } catch (IOException e) {
            e.printStackTrace();

            DTLog.e("mMediaPlayer.setDataSource error!" + " dataSource=" + mAudio.getLocalFullPath());
            mMediaPlayer.release();

            return false;
        }
    }

    public final void stop() {
        // Does nothing when no player exists.
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                //如果调用此方法前没有调用prepare()方法，将出现异常
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
            mCompletionListener = null; //停止播放后，不会导致回放完成后的回调
        }
    }

    /**
     * 获取音频持续时间 (秒数)，不足一秒按一秒计
     */
    public final long getDurationInSeconds(IMBaseMsg baseMsg) {
        if (baseMsg instanceof IMUserMsg) {
            IMUserMsg userMsg = (IMUserMsg) baseMsg;
            if(userMsg.mUserMsgType != IMUserMsg.UserMsgType.Audio) {
                DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio , userMsg.mUserMsgType=" + userMsg.mUserMsgType);
                return 0;
            }
        }
        else if (baseMsg instanceof IMTeamMsg) {
            IMTeamMsg teamMsg = (IMTeamMsg) baseMsg;
            if(teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Audio) {
                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio , teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
                return 0;
            }
        }
        else {
            DTLog.e("!(baseMsg instanceof IMTeamMsg)");
            return 0;
        }

        // Empty content returns 0 before the extra JSON is read.
        if(baseMsg.mContent == null || baseMsg.mContent.length() == 0) {
            DTLog.e("baseMsg.mContent is null");
            return 0;
        }

        long durationInMilliseconds = 0;
        try {
            // A missing or non-numeric key throws; durationInMilliseconds then stays 0.
            durationInMilliseconds = baseMsg.getExtraData().getLong("durationInMilliSeconds");
        } catch (JSONException e) {
            e.printStackTrace();

            DTLog.e("baseMsg.getExtraData().getLong error!"
                         + " baseMsg.getExtraData()=" + baseMsg.getExtraData());
        }
        // Integer division truncates: 2999 ms gives 2. Anything under 1000 ms, including the 0
        // left by a JSON error, gives 0 and becomes 1.
        long duration = durationInMilliseconds / 1000;
        if (duration == 0) {
            duration = 1;
        }
        return duration;
    }

}
