/*
 * JSON-backed record of a file ID and its text, stored in the same directories and with the same
 * MD5-of-ID naming as MsgFileText in FileMsgSendAction.
 */
package am.imsdk.d.msgtask;

import am.imsdk.t.DTTool;
import am.store.json.JsonFileModel;
import android.content.Context;

public final class FileText extends JsonFileModel
{
    String fileID;
    String content;
    
    public FileText()
    {
        this.setDirectory("IFT", Context.MODE_PRIVATE);
        this.setDecryptedDirectory("IMFileText", Context.MODE_PRIVATE);
    }
    
    @Override
    public final boolean generateLocalFullPath()
    {
        if (this.fileID.length() == 0)
        {
            return false;
        }

        mLocalFileName = DTTool.getMD5String(this.fileID);
        mDecryptedLocalFileName = this.fileID;
        
        return true;
    }
}
