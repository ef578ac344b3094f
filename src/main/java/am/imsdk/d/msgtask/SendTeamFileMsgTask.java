/*
 * Sends a team message whose payload may first need uploading. In step 1, Normal or Custom text
 * over 400 chars is stored as a FileText, base64-encoded and uploaded, and a new file-text message
 * carrying its file ID is built. Photo and Audio messages upload their local buffers, while short
 * text and other types skip straight to step 2. After an upload, the local caches are re-keyed
 * from the client file ID to the server fileId. Step 2 sends fileMsg if it is set, otherwise
 * teamMsg, through SendTeamMsgTask; start, onDone and onFailed persist teamMsg.mStatus as 1, 0 or
 * -1 and post its send-status notification.
 */
package am.imsdk.d.msgtask;

import am.imsdk.action.ActionBase;
import am.imsdk.d.transfer.FileUploader;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import java.io.UnsupportedEncodingException;

public final class SendTeamFileMsgTask extends ActionBase {
    /**
     * The caller's message. Its status is saved at each stage, and when long text went out as a
     * file it takes over that file message's server msg ID and send time.
     */
    public IMTeamMsg teamMsg;
    
    /**
     * Set only when something was uploaded: a new file-text message for long text, or teamMsg
     * itself for Photo and Audio. Step 2 sends it in place of teamMsg.
     */
    private IMTeamMsg fileMsg;
    private byte[] fileBytes;
    /**
     * Text longer than this many chars is uploaded as a file. This is the same 400-char cap that
     * SendTeamMsgTask.check() applies to content.
     */
    private static int maxContentLength = 400;
    
    public SendTeamFileMsgTask() {
        stepCount = 2;
    }
    
    @Override
    public final void start() {
        // Checked before super.start() because the status update below dereferences teamMsg.
        if (teamMsg == null) {
            doneWithIMSDKError();
            return;
        }
        
        super.start();
        
        // Status 1 is written and persisted once super.start() has returned.
        teamMsg.mStatus = 1;
        teamMsg.saveFile();
    }
    
    @Override
    public final void onDone() {
        // When long text went out as a file, the file message is saved with status 0, and its
        // server msg ID and send time are copied onto teamMsg.
        if (teamMsg.mContent.length() > maxContentLength) {
            fileMsg.mStatus = 0;
            fileMsg.saveFile();
            
            teamMsg.mMsgID = fileMsg.mMsgID;
            teamMsg.mServerSendTime = fileMsg.mServerSendTime;
        }
        
        IMTeamMsgsMgr.getInstance().moveUnsentTeamMsgToBeSent(teamMsg);
        
        teamMsg.mStatus = 0;
        teamMsg.saveFile();
        
        DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
    }
    
    @Override
    public final void onFailed(String errorMsg) {
        // On failure, status -1 is saved and the same status-changed notification as on success is
        // posted; then IMPrivateMyself is asked to check whether the IP address changed.
        teamMsg.mStatus = -1;
        teamMsg.saveFile();
        
        DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
        
        IMPrivateMyself.getInstance().checkIfIPAddressChanged();
    }
    
    @Override
    public final void check() {
        if (teamMsg == null) {
            doneWithIMSDKError();
            return;
        }
        
        if (teamMsg.mTeamMsgType == null) {
            doneWithIMSDKError();
            return;
        }
        
        // Unit messages are refused by this task.
        if (teamMsg.mTeamMsgType == TeamMsgType.Unit) {
            doneWithIMSDKError();
            return;
        }
        
        // Only outgoing messages can be sent; received ones fail.
        if (teamMsg.mIsRecv) {
            doneWithIMSDKError();
            return;
        }
        
        if (! IMParamJudge.isTeamIDLegal(teamMsg.mTeamID)) {
            doneWithIMSDKError();
            return;
        }
        
        // Null content becomes empty, so the length checks in onStep and onDone never dereference
        // null.
        if (teamMsg.mContent == null) {
            teamMsg.mContent = "";
        }
        
        if (teamMsg.mClientSendTime == 0) {
            doneWithIMSDKError();
            return;
        }
    }

    @Override
    public final void onStep(int step) {
        switch (step) {
        case 1:
            FileUploader fileUploader;
            
            switch (teamMsg.mTeamMsgType) {
            case Normal:
            case Custom:
                // Short text needs no upload. For example, 300 chars goes straight to step 2,
                // while 401 chars goes through a FileText upload.
                if (teamMsg.mContent.length() <= maxContentLength) {
                    nextStep();
                    return;
                }
                
                // The full text is first kept as a local FileText, whose fileID is the local key
                // that the done listener later replaces with the server ID.
                FileText fileText = FileTextCache.getInstance().createFileText(teamMsg.mContent);
                fileText.saveFile();
                
                try {
                    // The upload payload is the base64 form of the text as UTF-8 bytes; if
                    // encoding fails, the task ends with an SDK error.
                    fileBytes = DTTool.getBase64EncodedString(fileText.content).getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    doneWithIMSDKError();
                    return;
                }
                
                // Replacement message for the long text. It keeps the same team and client send
                // time, takes its sender from the current user, switches to the matching file-text
                // type and carries the local file ID as content.
                fileMsg = new IMTeamMsg();
                fileMsg.mFromCustomUserID = IMPrivateMyself.getInstance().getCustomUserID();
                fileMsg.mTeamID = teamMsg.mTeamID;
                fileMsg.mClientSendTime = teamMsg.mClientSendTime;
                if (teamMsg.mTeamMsgType == TeamMsgType.Normal) {
                    fileMsg.mTeamMsgType = TeamMsgType.NormalFileText;
                } else {
                    fileMsg.mTeamMsgType = TeamMsgType.CustomFileText;
                }
                fileMsg.mContent = fileText.fileID;
                break;
                
            case Photo:
                IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(teamMsg.getFileID());
                // Uses the in-memory buffer if it is non-empty, otherwise tries loading it from
                // the local file; with neither, the task fails.
                if ((photo.getBuffer() != null && 
                        photo.getBufferLength() != 0) || 
                        photo.readFromFile()) {
                    
                    // A local copy is written before upload if none exists yet.
                    if (! photo.isLocalFileExist()) {
                        photo.saveFile();
                    }
                    
                    fileBytes = photo.getBuffer();
                } else {
                    doneWithIMSDKError();
                    return;
                }
                break;
                
            case Audio:
                IMAudio audio = IMAudiosMgr.getInstance().getAudio(teamMsg.getFileID());
                if ((audio.mBuffer != null && 
                        audio.mBuffer.length != 0) || 
                        audio.readFromFile()) {
                    
                    if (! audio.isLocalFileExist()) {
                        audio.saveFile();
                    }
                    
                    fileBytes = audio.mBuffer;
                } else {
                    doneWithIMSDKError();
                    return;
                }
                break;
            
            // Any other type has nothing to upload and goes straight to the send step.
            default:
                nextStep();
                return;
            }
            
            // upload
            fileUploader = new FileUploader();
            
            // An upload failure fails this whole task with the uploader's message.
            fileUploader.failedEndListener = new FailedEndListener() {
                @Override
                public void onActionFailedEnd(String byErrorMsg) {
                    fail(byErrorMsg);
                }
            };
            
            // The upload's progress is handed on as this task's progress.
            fileUploader.progressListener = new ProgressListener() {
                @Override
                public void onProgress(double percent) {
                    reportProgress(percent);
                }
            };
            
            fileUploader.doneEndListener = new DoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    
                    // After a successful upload, the local copy is re-keyed from its client-side
                    // ID to the server's fileUploader.fileId.
                    switch (teamMsg.mTeamMsgType) {
                    case Normal:
                    case Custom:
                        if (fileMsg == null) {
                            doneWithIMSDKError();
                            return;
                        }
                        
                        FileText fileText = FileTextCache.getInstance().getFileText(fileMsg.getFileID());
                        if (fileText == null) {
                            doneWithIMSDKError();
                            return;
                        }
                        
                        if (! fileText.isLocalFileExist()) {
                            doneWithIMSDKError();
                            return;
                        }
                        
                        // The text is loaded before the cache key and fileID change, then saved
                        // again under the new ID.
                        fileText.readFromFile();
                        
                        FileTextCache.getInstance().moveFileText(fileText.fileID, fileUploader.fileId);
                        
                        fileText.fileID = fileUploader.fileId;
                        fileText.saveFile();
                        break;
                        
                    case Audio:
                        // For media, the original message is itself the one to send. The old local
                        // file is removed, and both the manager's key and the object's mFileID
                        // switch to the server ID before it is saved again.
                        fileMsg = teamMsg;
                        IMAudio audio = IMAudiosMgr.getInstance().getAudio(teamMsg.getFileID());
                        audio.removeFile();
                        
                        IMAudiosMgr.getInstance().replaceClientFileID(audio.mFileID, fileUploader.fileId);
                        
                        audio.mFileID = fileUploader.fileId;
                        audio.saveFile();
                        break;
                        
                    case Photo:
                        fileMsg = teamMsg;
                        IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(teamMsg.getFileID());
                        photo.removeFile();
                        
                        IMImagesMgr.getInstance().replacePhotoFileID(photo.mFileID, fileUploader.fileId);
                        
                        photo.mFileID = fileUploader.fileId;
                        photo.saveFile();
                        break;
                        
                    default:
                        doneWithIMSDKError();
                        return;
                    }
                    
                    // Guards the Normal/Custom path, where fileMsg comes from step 1. The server
                    // file ID is then set on whichever message step 2 sends.
                    if (fileMsg == null) {
                        doneWithIMSDKError();
                        return;
                    }
                    
                    fileMsg.setFileID(fileUploader.fileId);
                    nextStep();
                }
            };
            
            // The buffer and all three listeners are set before start(), so callbacks from the
            // upload find them in place.
            fileUploader.mBuffer = fileBytes;
            
            fileUploader.start();
            break;
            
        case 2:
            // Sends fileMsg when an upload produced one, otherwise teamMsg unchanged. The child
            // task's done or failure ends this task the same way.
            SendTeamMsgTask sendTeamMsgTask = new SendTeamMsgTask();
            if (fileMsg != null) {
                sendTeamMsgTask.teamMsg = fileMsg;
            } else {
                sendTeamMsgTask.teamMsg = teamMsg;
            }
            
            sendTeamMsgTask.doneEndListener = new DoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    done();
                }
            };
            
            sendTeamMsgTask.failedEndListener = new FailedEndListener() {
                @Override
                public void onActionFailedEnd(String byErrorMsg) {
                    fail(byErrorMsg);
                }
            };
            
            sendTeamMsgTask.start();
            break;
        }
    }
}
