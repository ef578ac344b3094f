/*
 * Keeps each IMAudio handed out in one process-wide map from file id to audio, so callers asking
 * for the same id share an object. getAudio(String) looks an id up, getAudio(byte[]) assigns a
 * free numeric id to fresh bytes, and replaceClientFileID moves an entry to a new key.
 */
package am.imsdk.model.serverfile.audio;

import am.imsdk.t.DTLog;

import java.util.HashMap;

public final class IMAudiosMgr
{
	public final IMAudio getAudio(String key)
	{
		// 先试图在内存里面根据ID查找
		// 如果找到，就直接返回
		IMAudio audio = (IMAudio) mMapAudios.get(key);

		if (null != audio)
		{
			if (audio instanceof IMAudio)
			{
				return audio;
			}
			else
			{
				DTLog.e("!(audio instanceof IMAudio)");

				return null;
			}
		}

		// 在内存里面没有找到（可能还没有加载，或者本地还没有保存）
		// 直接创建IMAudio
		audio = new IMAudio();
		audio.mFileID = key;

		// The read result is ignored: the audio is cached even with no file, leaving mBuffer null
		// until set.
		audio.readFromFile();

		mMapAudios.put(key, audio);
		return audio;
	}

	public final IMAudio getAudio(byte[] buffer)
	{
		IMAudio audio = new IMAudio();

		// 找到一个可用的key: no local file, and not held by an audio not saved yet
		for (int i = 0; i < 100000000; ++ i)
		{
			// For example, with files for "0" and "1" on disk, the first free id is "2".
			audio.mFileID = String.valueOf(i);

			if ( ! audio.isLocalFileExist() && null == mMapAudios.get(audio.mFileID))
			{
				// 找到了
				break;
			}
		}

		// 这个fileFileID是一个不存在的ID
		if ( ! audio.isLocalFileExist())
		{
			// 给audio对象的buffer等参数赋值
			audio.mBuffer = buffer;

			// 将新建的audio对象放入map里面
			mMapAudios.put(audio.mFileID, audio);
		}

		// 返回audio，若没有找到可用的key，该audio的本地文件已经存在
		// UI层的代码逻辑需要注意
		return audio;
	}

	public final void replaceClientFileID(String oldClientFileID , String newClientFileID)
	{
		IMAudio audio = (IMAudio) mMapAudios.get(oldClientFileID);

		if (null != audio)
		{
			// The old key stays mapped to null, so getAudio(old) builds a fresh object and the
			// free-id scan may reuse the old id.
			mMapAudios.put(oldClientFileID, null);
			mMapAudios.put(newClientFileID, audio);
		}
	}

	private IMAudiosMgr()
	{

	}

	private HashMap mMapAudios = new HashMap();
	private static volatile IMAudiosMgr sSingleton = null;

	public static IMAudiosMgr getInstance()
	{
		if (null == sSingleton)
		{
			synchronized (IMAudiosMgr.class)
			{
				if (null == sSingleton)
				{
					sSingleton = new IMAudiosMgr();
				}
			}
		}

		return sSingleton;
	}
}
