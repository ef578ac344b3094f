/*
 * Keeps one shared in-memory map from file ID to FileText, created on the first getInstance call.
 * getFileText serves cached records or loads them from disk, createFileText picks the first free
 * numeric ID for new text, and moveFileText re-keys an entry after its ID changes.
 */
package am.imsdk.d.msgtask;

import am.imsdk.t.DTLog;

import java.util.HashMap;

public final class FileTextCache
{
    private HashMap fileTexts;

    private FileTextCache()
    {
        this.fileTexts = new HashMap();
    }

    private static volatile FileTextCache mInstance;

    public static FileTextCache getInstance()
    {
        if (mInstance == null)
        {
            synchronized (FileTextCache.class)
            {
                if (mInstance == null)
                {
                    mInstance = new FileTextCache();
                }
            }
        }

        return mInstance;
    }

    public final FileText getFileText(String fileID)
    {
        FileText fileText = (FileText) this.fileTexts.get(fileID);

        if (fileText == null)
        {
            fileText = new FileText();
            fileText.fileID = fileID;
            fileText.readFromFile();

            this.fileTexts.put(fileID, fileText);
        }
        else
        {
            if (!(fileText instanceof FileText))
            {
                DTLog.e("!(fileText instanceof IMFileText)");
                return null;
            }
        }

        return fileText;
    }

    public final FileText createFileText(String text)
    {
        FileText fileText = new FileText();

        // Use the first numeric ID that has no local file yet
        int value = 0;
        int maxValue = 100000000;
        // Tries "0", "1" and so on up to 99,999,999, stopping at the first ID with no local file;
        // if all are taken, null is returned.
        for (; value < maxValue; ++value)
        {
            fileText.fileID = value + "";
            if (!fileText.isLocalFileExist())
            {
                break;
            }
        }

        if (fileText.isLocalFileExist())
        {
            DTLog.e("fileText.isLocalFileExist()");
            return null;
        }

        fileText.content = text;

        this.fileTexts.put(fileText.fileID, fileText);

        return fileText;
    }

    public final void moveFileText(String fromFileID, String toFileID)
    {
        FileText fileText = (FileText) this.fileTexts.get(fromFileID);
        if (fileText != null)
        {
            // The old key keeps a null value, which getFileText treats as a miss; the record's own
            // fileID is left for the caller to update.
            this.fileTexts.put(fromFileID, null);
            this.fileTexts.put(toFileID, fileText);
        }
    }
}
