/*
 * Sends an outgoing user message, first uploading any payload it carries and then handing a
 * message to SendUserMsgTask. Step 1 picks the bytes to upload: a photo or audio buffer, or, for
 * Normal or Custom text longer than maxTextLength, the Base64 form of the text saved as a
 * MsgFileText. Shorter text and other types skip the upload. When the upload finishes, the stored
 * file is re-keyed from its local ID to the uploaded fileId, and fileMsg is stamped with that ID.
 * Step 2 sends fileMsg if it is set and otherwise userMsg, then onDone or onFailed records the
 * outcome on userMsg and posts its status notification, while MsgFileTextCache is the map of
 * long-text records shared by step 1 and the upload callback.
 */
package am.imsdk.d.msgtask;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileUploader;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;
import am.store.json.JsonFileModel;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class FileMsgSendAction extends ActionBase
{
    /**
     * Message to send; it must be set before start. Its status, IDs and send times are updated in
     * place as the action runs.
     */
    public IMUserMsg userMsg;
    
    /**
     * Message actually sent in step 2 when it differs from userMsg: a new file-text message for
     * long text, or userMsg itself after a photo or audio upload. It stays null for short text and
     * non-file types.
     */
    private IMUserMsg fileMsg;
    private byte[] fileBuffer;
    
    /**
     * Text with at most this many characters goes out as-is. For example, 400 characters is sent
     * directly and 401 becomes an uploaded file text; onDone uses the same test to decide whether
     * fileMsg holds the server results.
     */
    private static int maxTextLength = 400;
    
    public FileMsgSendAction()
    {
        // Step 1 uploads and step 2 sends.
        this.stepCount = 2;
    }
    
    @Override
    public final void start()
    {
        // Without a message there is nothing to mark or save, so the action fails before the base
        // start runs.
        if (this.userMsg == null)
        {
            this.doneWithIMSDKError();
            return;
        }
        
        super.start();
        
        // The message is marked with status 1 and saved; onDone later sets 0 and onFailed sets -1.
        this.userMsg.mStatus = 1;
        
        if (!this.userMsg.saveFile())
        {
            this.doneWithIMSDKError();
            return;
        }
    }
    
    /**
     * Rejects a missing or Unit type, a received message, an illegal recipient, a sender other
     * than the current user and a zero client send time. It fills in empty content and a missing
     * sender.
     */
    @Override
    public final void check()
    {
        if (this.userMsg == null)
        {
            this.doneWithIMSDKError();
            return;
        }
        
        if (this.userMsg.mUserMsgType == null)
        {
            this.doneWithIMSDKError();
            return;
        }
        
        if (this.userMsg.mUserMsgType == UserMsgType.Unit)
        {
            this.doneWithIMSDKError();
            return;
        }
        
        if (this.userMsg.mIsRecv)
        {
            this.doneWithIMSDKError();
            return;
        }
        
        if (!IMParamJudge.isCustomUserIDLegal(this.userMsg.mToCustomUserID))
        {
            this.doneWithIMSDKError();
            return;
        }
        
        // Later steps call mContent.length(), so null becomes empty text.
        if (this.userMsg.mContent == null)
        {
            this.userMsg.mContent = "";
        }
        
        // An illegal sender ID is replaced with our own, so the equality check below only rejects
        // a legal ID that belongs to someone else.
        if (!IMParamJudge.isCustomUserIDLegal(this.userMsg.mFromCustomUserID))
        {
            this.userMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
        }
        
        if (!this.userMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID()))
        {
            this.doneWithIMSDKError();
            return;
        }
        
        // A client send time of 0 counts as unset; step 1 copies this value onto the file-text
        // message.
        if (this.userMsg.mClientSendTime == 0l)
        {
            this.doneWithIMSDKError();
            return;
        }
    }
    
    @Override
    public final void onStep(int step)
    {
        switch (step)
        {
        case 1:
        {
            switch (this.userMsg.mUserMsgType)
            {
            case Normal:
            case Custom:
            {
                // For example, a 120-character message skips the upload and goes straight to the
                // send step with userMsg.
                if (this.userMsg.mContent.length() <= maxTextLength)
                {
                    this.nextStep();
                    return;
                }
                
                // Long text is uploaded as a file and sent as a file text message
                MsgFileText fileText = MsgFileTextCache.getInstance().createFileText(this.userMsg.mContent);
                // Saved locally under its numeric ID, so the upload callback can confirm with
                // isLocalFileExist before re-keying it.
                fileText.saveFile();
                
                try
                {
                    // The upload payload is the Base64 text of the content, encoded as UTF-8
                    // bytes.
                    this.fileBuffer = DTTool.getBase64EncodedString(fileText.content).getBytes("UTF8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    this.doneWithIMSDKError();
                    return;
                }
                
                // On the wire the long text is replaced by a new message of the matching file-text
                // type. Its content is the file text's local ID, and its recipient and client send
                // time are copied from userMsg.
                this.fileMsg = new IMUserMsg();
                this.fileMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
                this.fileMsg.mToCustomUserID = this.userMsg.mToCustomUserID;
                this.fileMsg.mClientSendTime = this.userMsg.mClientSendTime;
                
                if (this.userMsg.mUserMsgType == UserMsgType.Normal)
                {
                    this.fileMsg.mUserMsgType = UserMsgType.NormalFileText;
                }
                else
                {
                    this.fileMsg.mUserMsgType = UserMsgType.CustomFileText;
                }
                
                this.fileMsg.mContent = fileText.fileID;
            }
                break;
            case Photo:
            {
                // The photo needs a non-empty in-memory buffer or must be readable from its local
                // file. A buffer with no local file is written out first, so a local copy exists
                // for the later re-key.
                IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(this.userMsg.getFileID());
                if (photo.getBuffer() != null && photo.getBufferLength() != 0 || photo.readFromFile())
                {
                    if (!photo.isLocalFileExist())
                    {
                        photo.saveFile();
                    }
                }
                else
                {
                    this.doneWithIMSDKError();
                    return;
                }
                this.fileBuffer = photo.getBuffer();
            }
                break;
            case Audio:
            {
                IMAudio audio = IMAudiosMgr.getInstance().getAudio(this.userMsg.getFileID());
                // Unlike photos, audio is not reloaded from disk, so an empty in-memory buffer
                // fails the action.
                if (audio.mBuffer == null || audio.mBuffer.length == 0)
                {
                    this.doneWithIMSDKError();
                    return;
                }
                if (!audio.isLocalFileExist())
                {
                    audio.saveFile();
                }
                this.fileBuffer = audio.mBuffer;
            }
                break;
            // Other types carry no upload and go straight to sending userMsg.
            default:
                this.nextStep();
                return;
            }
            
            // The uploader's failure and progress are forwarded to this action, and its done
            // callback finishes step 1.
            FileUploader uploader = new FileUploader();
            
            uploader.failedListener = new ActionBase.FailedListener()
            {
                @Override
                public void onActionFailed(String errInfo)
                {
                    fail(errInfo);
                }
            };
            
            // The upload's progress is handed on as this action's progress.
            uploader.progressListener = new ActionBase.ProgressListener()
            {
                @Override
                public void onProgress(double percent)
                {
                    reportProgress(percent);
                }
            };
            
            uploader.doneListener = new ActionBase.DoneListener()
            {
                private FileMsgSendAction owner = FileMsgSendAction.this;
                
                // Replaces the local file ID with the one assigned by the upload
                @Override
                public void onActionDone()
                {
                    switch (owner.userMsg.mUserMsgType)
                    {
                    case Normal:
                    case Custom:
                    {
                        // For text types, fileMsg is only set when the long-text path ran; without
                        // it there is nothing to send.
                        if (owner.fileMsg == null)
                        {
                            owner.doneWithIMSDKError();
                            return;
                        }
                        
                        // getFileText would reload the record from disk if the cache no longer
                        // held it.
                        MsgFileText fileText = MsgFileTextCache.getInstance().getFileText(owner.fileMsg.getFileID());
                        if (fileText == null)
                        {
                            owner.doneWithIMSDKError();
                            return;
                        }
                        
                        if (!fileText.isLocalFileExist())
                        {
                            owner.doneWithIMSDKError();
                            return;
                        }
                        
                        // The order matters. The old file is deleted while fileID still names it,
                        // the cache entry moves to the server ID, and saving after the rename
                        // stores the record under the MD5 of the new ID.
                        fileText.removeFile();
                        MsgFileTextCache.getInstance().moveFileText(fileText.fileID, uploader.fileId);
                        fileText.fileID = uploader.fileId;
                        fileText.saveFile();
                    }
                    break;
                    case Photo:
                    {
                        // For media, the original message itself is the one sent, now carrying the
                        // server file ID.
                        owner.fileMsg = owner.userMsg;
                        
                        IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(owner.userMsg.getFileID());
                        photo.removeFile();
                        // This is the same delete, re-key, rename and save sequence used for file
                        // texts, here through the photo manager.
                        IMImagesMgr.getInstance().replacePhotoFileID(photo.mFileID, uploader.fileId);
                        photo.mFileID = uploader.fileId;
                        photo.saveFile();
                    }
                    break;
                    case Audio:
                    {
                        owner.fileMsg = owner.userMsg;
                        
                        IMAudio audio = IMAudiosMgr.getInstance().getAudio(owner.userMsg.getFileID());
                        audio.removeFile();
                        IMAudiosMgr.getInstance().replaceClientFileID(audio.mFileID, uploader.fileId);
                        audio.mFileID = uploader.fileId;
                        audio.saveFile();
                    }
                    break;
                    default:
                        owner.doneWithIMSDKError();
                        return;
                    }
                    
                    if (owner.fileMsg == null)
                    {
                        owner.doneWithIMSDKError();
                        return;
                    }
                    
                    // Stamps the server file ID on whichever message step 2 will send, then moves
                    // on to sending.
                    owner.fileMsg.setFileID(uploader.fileId);
                    owner.nextStep();
                }
            };
            
            // The listeners are all installed before start, so no uploader callback can arrive
            // unhandled.
            uploader.mBuffer = this.fileBuffer;
            uploader.start();
        }
            // The upload path returns here and waits for the uploader's callbacks to advance or
            // fail the action.
            return;
        case 2:
        {
            // A nested task does the actual send; its done-end and failure become this action's
            // done and fail.
            SendUserMsgTask sendTask = new SendUserMsgTask();
            if (this.fileMsg != null)
            {
                sendTask.userMsg = this.fileMsg;
            }
            else
            {
                sendTask.userMsg = this.userMsg;
            }
            
            sendTask.doneEndListener = new DoneEndListener()
            {
                @Override
                public void onActionDoneEnd()
                {
                    done();
                }
            };
            
            sendTask.failedListener = new FailedListener()
            {
                @Override
                public void onActionFailed(String errInfo)
                {
                    fail(errInfo);
                }
            };
            
            sendTask.start();
        }
            break;
        }
    }
    
    @Override
    public final void onDone()
    {
        // This is the same threshold as step 1, so fileMsg is the file-text message here. For
        // example, a 500-character text gets the message ID and server send time returned for
        // fileMsg.
        if (this.userMsg.mContent.length() > maxTextLength)
        {
            this.fileMsg.mStatus = 0;
            this.fileMsg.saveFile();
            this.userMsg.mMsgID = this.fileMsg.mMsgID;
            this.userMsg.mServerSendTime = this.fileMsg.mServerSendTime;
        }
        
        // Passes userMsg to IMUserMsgsMgr's unsent-to-sent move before its status is cleared and
        // saved.
        IMUserMsgsMgr.getInstance().moveUnsentUserMsgToBeSent(this.userMsg);
        
        this.userMsg.mStatus = 0;
        this.userMsg.saveFile();
        
        // Listeners keyed to this message learn that its status changed; onFailed posts the same
        // key.
        DTNotificationCenter.getInstance().postNotification(this.userMsg.getSendStatusChangedNotificationKey());
    }
    
    /**
     * Marks userMsg as failed with status -1, saves it and posts the same status notification as
     * onDone.
     */
    @Override
    public final void onFailed(String errInfo)
    {
        this.userMsg.mStatus = -1;
        this.userMsg.saveFile();
        
        DTNotificationCenter.getInstance().postNotification(this.userMsg.getSendStatusChangedNotificationKey());
    }
    
    /**
     * Long-text record saved as JSON: fileID names the file and content holds the full text.
     */
    static final class MsgFileText extends JsonFileModel
    {
        public String fileID;
        public String content;
        
        public MsgFileText()
        {
            this.setDirectory("IFT", Context.MODE_PRIVATE);
            this.setDecryptedDirectory("IMFileText", Context.MODE_PRIVATE);
        }
        
        /**
         * The stored file is named by the MD5 of fileID and the decrypted copy by the ID itself,
         * so ID "3" is stored under MD5("3"). An empty ID yields no path.
         */
        @Override
        public final boolean generateLocalFullPath()
        {
            if (this.fileID.length() == 0)
            {
                return false;
            }
            
            this.mLocalFileName = DTTool.getMD5String(this.fileID);
            this.mDecryptedLocalFileName = this.fileID;
            
            return true;
        }
    }
    
    /**
     * Process-wide cache from file ID to MsgFileText, shared by step 1 and the upload callback.
     */
    static class MsgFileTextCache
    {
        private HashMap fileTexts;
        
        private MsgFileTextCache()
        {
            this.fileTexts = new HashMap();
        }
        
        /**
         * volatile makes the double-checked locking in getInstance publish a fully built cache.
         */
        private static volatile MsgFileTextCache mInstance;
        
        public static MsgFileTextCache getInstance()
        {
            if (mInstance == null)
            {
                synchronized (MsgFileTextCache.class)
                {
                    if (mInstance == null)
                    {
                        mInstance = new MsgFileTextCache();
                    }
                }
            }
            
            return mInstance;
        }
        
        /**
         * On a miss, a new record is filled from its local file and cached whatever readFromFile
         * returns. A key that moveFileText mapped to null counts as a miss.
         */
        public final MsgFileText getFileText(String fileID)
        {
            MsgFileText fileText = (MsgFileText)this.fileTexts.get(fileID);
            
            if (fileText == null)
            {
                fileText = new MsgFileText();
                fileText.fileID = fileID;
                fileText.readFromFile();
                
                this.fileTexts.put(fileID, fileText);
            }
            else
            {
                if (!(fileText instanceof MsgFileText))
                {
                    DTLog.e("!(fileText instanceof IMFileText)");
                    return null;
                }
            }
            
            return fileText;
        }
        
        public final MsgFileText createFileText(String text)
        {
            MsgFileText fileText = new MsgFileText();
            
            // Use the first numeric ID that has no local file yet
            int value = 0;
            int maxValue = 100000000;
            // If files exist for "0" and "1", the loop stops at "2". The scan tries IDs from 0 to
            // 99,999,999.
            for (; value < maxValue; ++value)
            {
                fileText.fileID = value + "";
                if (!fileText.isLocalFileExist())
                {
                    break;
                }
            }
            
            // A file still existing here means the loop ran out of IDs without finding a free one.
            if (fileText.isLocalFileExist())
            {
                DTLog.e("fileText.isLocalFileExist()");
                return null;
            }
            
            fileText.content = text;
            
            // This only caches the record; the loop checks only local files, so the ID is not
            // claimed until the caller saves it.
            this.fileTexts.put(fileText.fileID, fileText);

            return fileText;
        }
        
        /**
         * Re-keys a cached record. The old key keeps a null value, the record's own fileID is left
         * for the caller to set, and nothing changes if fromFileID is not cached.
         */
        public final void moveFileText(String fromFileID, String toFileID)
        {
            MsgFileText fileText = (MsgFileText)this.fileTexts.get(fromFileID);
            if (fileText != null)
            {
                this.fileTexts.put(fromFileID, null);
                this.fileTexts.put(toFileID, fileText);
            }
        }
    }
}
