/*
 * Android Service with no binding interface: onBind always returns null, so clients cannot bind to
 * it.
 */
package am.imsdk.facade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 不提供绑定的空Service，onBind始终返回null
 */
public class BindlessService extends Service
{
	/** @see android.app.Service#onBind(android.content.Intent) */
	@Override
    public IBinder onBind(Intent intent)
    {
	    return null;
    }
}
