/*
 * Keeps the single list of unfinished actions: ActionBase.start adds each action and done or fail
 * removes it, and duplicate adds or removals of unknown actions are only logged. setUid fails
 * every listed unfinished action when the stored uid changes to 0.
 */
package am.imsdk.action;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

public final class ActionManager
{
	private long uid = 0;
	private ArrayList actions = new ArrayList();
	
	private static volatile ActionManager instance = null;
	private ActionManager()
	{
		uid = IMPrivateMyself.getInstance().getUID();
	}
	
	public void addAction(ActionBase action)
	{
		if (actions.contains(action))
		{
			DTLog.e("mActionsList.contains(action)");
			return;
		}
		
		actions.add(action);
	}
	
	public void removeAction(ActionBase action)
	{
		if (!actions.contains(action))
		{
			DTLog.e("!mActionsList.contains(action)");
			return;
		}
		
		actions.remove(action);
	}
	
	public void setUid(long uid)
	{
		// Only a change to 0 from a different uid triggers this. Iterating from the end keeps the
		// indices valid, because each fail removes its action from the list.
		if (uid == 0 && uid != this.uid)
		{
			// User Logout, so all actions need to be failed
			for (int i = actions.size() - 1; i >= 0; i--)
			{
				ActionBase action = (ActionBase) actions.get(i);
				if (!action.isOver())
				{
					action.fail("User Logout");
				}
			}
		}
		
		this.uid = uid;
	}
	
    public static ActionManager getInstance()
	{
        if (instance == null)
        {
        	synchronized (ActionManager.class)
        	{
        		if (instance == null)
        			instance = new ActionManager();
        	}
        }

        return instance;
    }
    
	private static void resetInstance()
    {
        synchronized (ActionManager.class)
        {
        	instance = new ActionManager();
        }
    }
}
