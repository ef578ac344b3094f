/*
 * Holds one customer-service contact (uid, custom user ID, nickname, email, phone, photo ID,
 * version), persisted as JSON in a file named after its uid. Callers set the uid before reading or
 * saving, so that generateLocalFullPath can name the file. Every string getter and setter turns
 * null into "", which lets callers test length() directly. getCustomerServiceInfo hands out a
 * public wrapper for this record, cached weakly.
 */
package am.imsdk.model.kefu;

import am.store.json.JsonFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.customerservice.IMSDKCustomerService;

import java.lang.ref.WeakReference;

public final class IMPrivateCSInfo extends JsonFileModel
{
	public IMPrivateCSInfo()
	{
		super();

		addDecryptedDirectory("IMPrivateCustomerServiceInfo");
		addDirectory("IPCSI");
		addIgnoreField("mCustomerServiceInfoReference");
	}

	@Override
	public final boolean generateLocalFullPath()
	{
		// A uid of 0 yields no file name, so an instance whose uid was never set is not tied to
		// any file.
		if (mUID == 0)
		{
			return false;
		}

		// The decrypted name is the uid in decimal, e.g. 42 gives "42"; the other name comes from
		// DTTool.getSecretString.
		mDecryptedLocalFileName = String.valueOf(mUID);
		mLocalFileName = DTTool.getSecretString(mUID);

		return true;
	}

	public static IMPrivateCSInfo getCreatingCSInfo()
	{
		return sCreatingCSInfo;
	}

	/**
	 * The wrapper is held only through a weak reference, so once callers drop it a later call
	 * builds a new one. While its constructor runs, getCreatingCSInfo returns this record, and
	 * sCreatingCSInfo is cleared right after.
	 */
	public final IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo()
	{
		if ((null == mCustomerServiceInfoReference) || (null == mCustomerServiceInfoReference.get()))
		{
			sCreatingCSInfo = this;
			IMSDKCustomerService.IMCustomerServiceInfo customerServiceInfo = new IMSDKCustomerService.IMCustomerServiceInfo();
			sCreatingCSInfo = null;

			mCustomerServiceInfoReference = new WeakReference(customerServiceInfo);
		}

		return (IMSDKCustomerService.IMCustomerServiceInfo)mCustomerServiceInfoReference.get();
	}

	public final long getUID()
	{
		// Negative uids are reported as 0 as well, matching the uid <= 0 checks in
		// IMCustomerServiceMgr.
		if (mUID <= 0)
		{
			DTLog.e("mUID <= 0");
			return 0;
		}

		return mUID;
	}

	public final void setUID(long uid)
	{
		mUID = uid;
	}

	public final String getCustomUserID()
	{
		if ((null == mCustomUserID) || (mCustomUserID.length() == 0))
		{
			mCustomUserID = "";
		}

		return mCustomUserID;
	}

	public final void setCustomUserID(String customUserID)
	{
		mCustomUserID = customUserID;

		if ((null == mCustomUserID) || (mCustomUserID.length() == 0))
		{
			mCustomUserID = "";
		}
	}

	public final String getNickName()
	{
		if ((null == mNickName) || (mNickName.length() == 0))
		{
			mNickName = "";
		}

		return mNickName;
	}

	public final void setNickName(String nickName)
	{
		mNickName = nickName;

		if ((null == mNickName) || (mNickName.length() == 0))
		{
			mNickName = "";
		}
	}

	public final void setTelephone(String telephone)
	{
		mTelephone = telephone;

		if ((null == mTelephone) || (mTelephone.length() == 0))
		{
			mTelephone = "";
		}
	}

	public final String getTelephone()
	{
		if ((null == mTelephone) || (mTelephone.length() == 0))
		{
			mTelephone = "";
		}

		return mTelephone;
	}

	public final void setMainPhotoID(String mainPhotoID)
	{
		mMainPhotoID = mainPhotoID;

		if ((null == mMainPhotoID) || (mMainPhotoID.length() == 0))
		{
			mMainPhotoID = "";
		}
	}

	public final String getMainPhotoID()
	{
		if ((null == mMainPhotoID) || (mMainPhotoID.length() == 0))
		{
			mMainPhotoID = "";
		}

		return mMainPhotoID;
	}

	public final String getEmail()
	{
		if ((null == mEmail) || (mEmail.length() == 0))
		{
			mEmail = "";
		}

		return mEmail;
	}

	public final void setEmail(String email)
	{
		mEmail = email;

		if ((null == mEmail) || (mEmail.length() == 0))
		{
			mEmail = "";
		}
	}

	public final long getVersion()
	{
		return mVersion;
	}

	public final void setVersion(long version)
	{
		mVersion = version;
	}

	private long mUID;
	private String mCustomUserID;
	private String mNickName;
	private String mEmail;
	private String mTelephone;
	private String mMainPhotoID;
	private long mVersion;

	/**
	 * Excluded from the stored JSON by addIgnoreField; the wrapper is rebuilt on demand.
	 */
	private WeakReference mCustomerServiceInfoReference;

	// set while the IMCustomerServiceInfo of mCustomerServiceInfoReference is being created
	private static IMPrivateCSInfo sCreatingCSInfo;
}
