/*
 * Stores one audio clip as raw bytes on disk, keyed by mFileID. The stored file name is the MD5 of
 * the id and the decrypted name is the id itself. readFromFile and saveFile move mBuffer directly
 * through EmoticonSpanner instead of JSON.
 */
package am.imsdk.model.serverfile.audio;

import am.store.json.JsonFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.emoticon.EmoticonSpanner;

public final class IMAudio extends JsonFileModel
{
	public IMAudio()
	{
		super();

		mIsStreamData = true;
		setDirectory("IA", 0);
		setDecryptedDirectory("IMAudio", 0);
	}

	@Override
	public final boolean generateLocalFullPath()
	{
		if (mFileID.length() == 0)
		{
			return false;
		}

		mLocalFileName = DTTool.getMD5String(mFileID);
		mDecryptedLocalFileName = mFileID;

		return true;
	}

	/**
	 * Returns false when the id is empty, the file is missing or the file holds zero bytes.
	 */
	@Override
	public final boolean readFromFile()
	{
		if (false == generateLocalFullPath())
		{
			return false;
		}

		String localFullPath = getLocalFullPath();

		if (EmoticonSpanner.isFile(localFullPath))
		{
			mBuffer = EmoticonSpanner.readFile(localFullPath);

			if (mBuffer.length == 0)
			{
				DTLog.e("mBuffer.length == 0");
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	@Override
	public final boolean saveFile()
	{
		if (false == generateLocalFullPath())
		{
			DTLog.e("!generateLocalFullPath()");
			return false;
		}

		String localFullPath = getLocalFullPath();

		// An existing file is never overwritten. True is returned even when mBuffer is empty and
		// nothing is written.
		if (EmoticonSpanner.isFile(localFullPath))
		{
			return false;
		}

		// write the buffer
		if ((null != mBuffer) && (mBuffer.length > 0))
		{
			EmoticonSpanner.writeFile(mBuffer, localFullPath);
		}

		return true;
	}

	public String mFileID;
	public byte[] mBuffer;
}
