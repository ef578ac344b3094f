/*
 * Keeps the logged-in user's recent-contacts list, stored per user and read from disk when the
 * object is built. insert accepts an ID only if this object still belongs to the current UID, both
 * ID lists exist and have equal size, and the ID resolves to a UID; it then hands off to
 * IMBaseUsersMgr. remove saves the file and posts "recentContactsChanged" only after a successful
 * removal. One shared instance is reached through getInstance and replaced through newInstance.
 */
package am.imsdk.model.im;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

/**
 * 最近会话&各个最近联系人的未读消息数，每个用户登录后效该对象都会有一份。
 */
public final class IMPrivateRecentContacts extends IMBaseUsersMgr
{
	/**
	 * 唯一对象单例
	 */
	private static volatile IMPrivateRecentContacts sSingleton = null;
	
	/**
	 * 构造函数
	 */
	public IMPrivateRecentContacts()
	{
		// Before login there is no positive UID, so no directories or file names are set and
		// nothing is read; mUID stays 0 and generateLocalFullPath then refuses a path.
		if (IMPrivateMyself.getInstance().getUID() > 0)
		{
			this.mUID = IMPrivateMyself.getInstance().getUID();
			this.addDirectory("IUM");
			this.addDecryptedDirectory("IMUserMsg");
			this.addDirectory(DTTool.getSecretString(this.mUID));
			this.addDecryptedDirectory(String.valueOf(this.mUID));
			this.mLocalFileName = "irc";
			this.mDecryptedLocalFileName = "IMRecentContacts";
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
	
	public String notificationKey()
	{
		return "recentContactsChanged";
	}

	/**
	 * 判断是否为合法参数，合法则交由父类插入
	 */
	@Override
	public boolean insert(String customUserID)
	{
		// An instance built before login (mUID 0) or for an earlier account is rejected, so
		// contacts never go into another user's list.
		if (this.mUID == 0)
		{
			DTLog.e("mUID == 0");
			return false;
		}
		//若不依附于最新
		if (this.mUID != IMPrivateMyself.getInstance().getUID())
		{
			DTLog.e("mUID != IMPrivateMyself.getInstance().getUID(), mUID=" + this.mUID + " IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
			return false;
		}
		if (this.mUIDsList == null)
		{
			DTLog.e("mUIDsList == null");
			return false;
		}
		if (this.mCustomUserIDsList == null)
		{
			DTLog.e("mCustomUserIDsList == null");
			return false;
		}
		if (this.mUIDsList.size() != this.mCustomUserIDsList.size())
		{
			DTLog.e("IMPrivateRecentContacts mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		// 参数检查
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) 
		{
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
			return false;
		}
		// The customer-service manager is asked first and the general user manager only when it
		// returns 0; if both return 0 the ID is unknown and nothing is inserted.
		long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
		if (uid == 0)
			uid = IMUsersMgr.getInstance().getUID(customUserID);
		// uid为0
		if (0 == uid)
		{
			DTLog.e("uid == 0 , customUserID=" + customUserID);
			return false;
		}
		return super.insert(customUserID);
	}

	/**
	 * 移除成功后保存最近联系人列表到本地并发送通知
	 */
	@Override
	public boolean remove(String customUserID)
	{
		// When the base removal fails, nothing is saved and listeners are not notified.
		if (!super.remove(customUserID))
			return false;
		//保存最近联系人列表到本地并发送通知
		this.saveFile();
		DTNotificationCenter.getInstance().postNotification(this.notificationKey());
		return true;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * 获取 IMPrivateRecentContacts 实例
	 * @return 返回 IMPrivateRecentContacts 唯一实例
	 */
	public static IMPrivateRecentContacts getInstance()
	{
		// Double-checked locking on the volatile field creates the instance once; it keeps the UID
		// read at construction, so after a new login newInstance is needed before insert accepts
		// IDs again.
		if (sSingleton == null)
		{
			synchronized (IMPrivateRecentContacts.class)
			{
				if (sSingleton == null)
					sSingleton = new IMPrivateRecentContacts();
			}
		}
		return sSingleton;
	}
	
	/**
	 * 生成新的 IMPrivateRecentContacts 实例，不会修改原 IMPrivateRecentContacts 实例的内容
	 */
	public static void newInstance()
	{
		synchronized (IMPrivateRecentContacts.class)
		{
			sSingleton = new IMPrivateRecentContacts();
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
