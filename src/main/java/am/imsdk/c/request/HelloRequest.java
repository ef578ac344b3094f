/*
 * Sends a hello packet with an empty body and counts failed attempts in a static counter shared by
 * all instances. A reply resets the counter. From the fourth timeout or cancel in a row on, each
 * failure posts CommandFactory.reconnect() to the main thread.
 */
package am.imsdk.c.request;

import app.context.AppContext;
import am.a.a.socket.Packet;
import am.imsdk.command.CmdType;
import am.imsdk.command.CommandFactory;
import am.imsdk.t.DTLog;

import org.json.JSONObject;

public final class HelloRequest extends Packet
{

	public HelloRequest()
	{
		this.commandType = CmdType.IM_CMD_USER_HELLO.getValue();
	}

	// =============================Packet=============================
	@Override
	public final void buildJson(){
		//无内容
	}

	/**
	 * Any reply resets the counter, so only failures with no reply between them add up.
	 */
	@Override
	public final void onResponse(final JSONObject object)
	{
		//置空计数
		failCount = 0;
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject)
	{
		DTLog.e("onRecvError errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
	}

	//=============================Packet=============================
	@Override
	public final void onTimeout()
	{
		//累加失败次数
		failCount += 1;

		//检查失败次数
		checkFailCount();
	}

	@Override
	public final void onCancel()
	{
		//累加失败次数
		failCount += 1;

		//检查失败次数
		checkFailCount();
	}


	// 失败次数统计
	private static int failCount = 0;

	/**
	 * Example: failures 1 to 3 do nothing. The fourth makes failCount 4 and posts a reconnect, and
	 * so does every later failure until a reply resets the counter.
	 */
	private void checkFailCount()
	{
		//失败次数超过3次
		if (failCount > 3)
		{
			// The reconnect runs on the main handler rather than on the thread that reports the
			// failure.
			Runnable runn = new Runnable()
			{
				@Override
				public void run()
				{
					CommandFactory.getInstance().reconnect();
				}
			};
			//在主线程执行
			AppContext.getMainHandler().post(runn);
		}
	}
	
}
