package am.imsdk.model;

import am.store.json.JsonFileModel;

/**
 * App-wide settings, one file for the app, not per user: app key, setup ID, customer-service
 * account, data version, last login and one-key login credentials, auto-login switch.
 */
public final class IMAppSettings extends JsonFileModel
{
	public String mAppKey = "";
	public long mSetupID;
	public long mCustomerServiceUID;
	public long mCustomerServiceVersion;
	public int mClientDataVersion;
	public String mLastLoginCustomUserID = "";
	public String mLastLoginPassword = "";
	public String mOneKeyLoginCustomUserID = "";
	public String mOneKeyLoginPassword = "";
	private boolean mAutoLogin = true; // 是否自动登录

	/**
	 * The file sits in its own top-level directory and does not depend on IMPrivateMyself, since
	 * IMUsersMgr reads these settings while IMPrivateMyself is being built.
	 */
	private IMAppSettings()
	{
		super();

		// All four names are set before readFromFile, which reads the file they name.
		addDirectory("IAS");
		addDecryptedDirectory("IMAppSettings");
		mLocalFileName = "IAS";
		mDecryptedLocalFileName = "IMAppSettings";
		readFromFile();
	}

	/**
	 * 获取是否自动登录，设置里没有另行指定时为true
	 * 
	 * @return 是否自动登录
	 */
	public boolean getAutoLogin()
	{
		return mAutoLogin;
	}

	private static volatile IMAppSettings sSingleton;

	public static IMAppSettings getInstance()
	{
		// Double-checked locking: sSingleton is volatile, so a thread that skips the lock never
		// sees a half-built object.
		if (sSingleton == null)
		{
			synchronized (IMAppSettings.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMAppSettings();
				}
			}
		}
		return sSingleton;
	}

	/**
	 * Builds a fresh object that rereads the file. References taken earlier from getInstance still
	 * point at the old one.
	 */
	public static void newInstance()
	{
		synchronized (IMAppSettings.class)
		{
			sSingleton = new IMAppSettings();
		}
	}
}
