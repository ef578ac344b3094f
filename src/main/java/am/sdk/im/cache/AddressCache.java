package am.sdk.im.cache;

import am.store.json.JsonFileModel;

import java.util.ArrayList;

/**
 * The IM and SIS server addresses ("ip:port") learnt so far, kept across starts: the SIS server's
 * list, the last address that connected, and the resolved IM and SIS host names.
 */
public final class AddressCache extends JsonFileModel {
	public String sisAddress = "";
	public String imAddress = "";
	public String lastIMAddress = "";

	// IM server addresses from the SIS server, in the order to try them
	public ArrayList<String> imAddressList = new ArrayList<String>();

	/**
	 * Not tied to a user: it has its own top-level directory and reads nothing from
	 * IMPrivateMyself.
	 */
	private AddressCache() {
		super();

		addDirectory("IAC");
		addDecryptedDirectory("AddressCache");

		mLocalFileName = "IAC";
		mDecryptedLocalFileName = "AddressCache";
		readFromFile();
	}

	private static volatile AddressCache sSingleton;

	public static AddressCache getInstance() {
		// Double-checked locking: the volatile field makes sure the object is fully built before
		// another thread sees it.
		if (sSingleton == null) {
			synchronized (AddressCache.class) {
				if (sSingleton == null) {
					sSingleton = new AddressCache();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * Reads the cache from its file; called once the storage path is known.
	 */
	public static void initialize() {
		// Objects taken from getInstance before this keep what they read then; only later calls
		// see the reread file.
		synchronized (AddressCache.class) {
			sSingleton = new AddressCache();
		}
	}
}
