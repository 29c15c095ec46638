package com.quavilor.util;

import java.util.HashMap;
import java.util.Set;

/**
 * Common abstract class for tracking/counting threads/objects
 */
public abstract class ThreadCounter extends Thread
{
	/**
	 * Shared by all subclasses and guarded by the class lock in the synchronized methods; the
	 * cleanup flag is read and written without that lock.
	 */
	protected static HashMap m_refMap = null;
	protected static boolean m_triggerCleanup = false;

	/**
	 * Daemon status must be set before start(), so the constructor sets it.
	 */
	public ThreadCounter()
	{
		//Promote the new thread as a daemon
		setDaemon(true);
	}

	public abstract String getObjName();
	
	public static void setOutOfMemoryThrown(boolean value)
	{
		m_triggerCleanup = value;
	}

	public synchronized static void addRef(String objName)
	{
		if(m_refMap == null)
		{
			m_refMap = new HashMap();
		}
		Integer count = (Integer)m_refMap.get(objName);
		if(count!= null)
		{
			int nCnt = count;
			nCnt++;
			m_refMap.put(objName, new Integer(nCnt));
		}
		else
		{
			m_refMap.put(objName, new Integer(1));
		}
	}
	/**
	 * Names never added are ignored.
	 */
	public synchronized static void delRef(String objName)
	{
		if(m_refMap == null)
		{
			m_refMap = new HashMap();
		}
		Integer count = (Integer)m_refMap.get(objName);
		if(count!= null)
		{
			int nCnt = count;
			nCnt--;
			m_refMap.put(objName, new Integer(nCnt));
		}
	}
	/**
	 * Stays true once set, until setOutOfMemoryThrown(false) is called.
	 */
	public static boolean outOfMemoryThrown()
	{
		return m_triggerCleanup;
	}
	public synchronized static void printObjectCount()
	{
		if(m_refMap != null)
		{
			Log.msg('i', "ThreadCounter", "FORCE", "Starting Object count dump:");
			Set set = m_refMap.keySet();
			Object[] o = set.toArray();
			int nTotalThreadCount = 0;
			for(int i = 0 ; i < o.length ; i++)
			{
				String name = (String)o[i];
				Integer count = (Integer)m_refMap.get(name);
				nTotalThreadCount += count.intValue();
				Log.msg('i', "ThreadCounter", "FORCE", "\t"+name + "=" + count.intValue());
			}
			Log.msg('i', "ThreadCounter", "FORCE", "Total Thread Count = " + nTotalThreadCount);
		}
	}
	/**
	 * macro function to handle memory/thread release before the thread normally exits.
	 * objects should override and release all memory and threads and perform an graceful exit.
	 * then return true.
	 * also, if false is returned, we will end the thread and quit the appserver.
	 */
	public abstract boolean onThreadDeath();
	/**
	 * Need to override this method to add user defined initializations to the thread
	 * and also to the user defined run loop.
	 */
	public abstract void runThread();
	
	/**
	 * The count is added before runThread and removed after a normal return or an Exception. Any
	 * other Throwable sets the cleanup flag, and the JVM exits with status 2 if onThreadDeath
	 * returns false or itself throws.
	 */
	public void run()
	{
		String sObjName = getObjName();

		addRef(sObjName);
		try
		{
			runThread();
		}
		catch(Exception e)
		{
			Log.printStackTrace(sObjName, e);
		}
		catch(Throwable t)
		{
			Log.msg('e', "ThreadCounter", "FORCE", sObjName + " threw: " + t.getMessage());
			m_triggerCleanup = true;
			try
			{
				if(onThreadDeath() == false)
				{
					Log.msg('f', "ThreadCounter", "FORCE", "OUT OF MEMORY! UNABLE TO RECOVER.  RESTARTING APPLICATION SERVER...");
					System.exit(2);
				}
			}
			catch(Throwable t1)
			{
				Log.msg('f', "ThreadCounter", "FORCE", "WE ARE OUT OF MEMORY!!!  RESTARTING APPLICATION SERVER...");
				System.exit(2);
			}
		}
		delRef(sObjName);
	}
}
