package am.imsdk.model.userslist;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTTool;

/**
 * 黑名单，每个用户登录后各有一份，uid列表与customUserID列表一一对应
 */
public final class IMPrivateBlacklistMgr extends IMBaseUsersMgr
{
	/**
	 * 唯一对象单例
	 */
	private static volatile IMPrivateBlacklistMgr sSingleton = null;

	/**
	 * Without a logged-in user (UID 0 or below) nothing is set up and no file is read, so mUID
	 * stays 0 and generateLocalFullPath() refuses.
	 */
	private IMPrivateBlacklistMgr()
	{
		if (IMPrivateMyself.getInstance().getUID() > 0)
		{
			this.mUID = IMPrivateMyself.getInstance().getUID();
			this.addDirectory("IUL");
			this.addDecryptedDirectory("IMUsersList");
			// Same per-user directory as the friends list; the file name IBM keeps the two files
			// apart.
			this.addDirectory(DTTool.getSecretString(this.mUID));
			this.addDecryptedDirectory(String.valueOf(this.mUID));
			this.mLocalFileName = "IBM";
			this.mDecryptedLocalFileName = "IMBlacklist";
			this.readFromFile();
		}
	}

	@Override
	public boolean generateLocalFullPath()
	{
		if (this.mUID <= 0)
			return false;
		return true;
	}

	public static IMPrivateBlacklistMgr getInstance()
	{
		// Double-checked locking: the volatile field stops a thread outside the lock from seeing a
		// half-built object.
		if (sSingleton == null)
		{
			synchronized (IMPrivateBlacklistMgr.class)
			{
				if (sSingleton == null)
					sSingleton = new IMPrivateBlacklistMgr();
			}
		}
		return sSingleton;
	}

	/**
	 * 生成新的 IMPrivateBlacklistMgr 实例，读取当前用户的列表
	 */
	public static void newInstance()
	{
		// The new object takes the UID IMPrivateMyself has now, so it must be replaced after the
		// logged-in user changes.
		synchronized (IMPrivateBlacklistMgr.class)
		{
			sSingleton = new IMPrivateBlacklistMgr();
		}
	}
}
