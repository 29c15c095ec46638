package com.quavilor.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  Utility used to schedule threads.
 */
public class Scheduler
{
    /** Scheduler used to schedule threads. */
    protected static Timer timer = null;
    
    static
    {
        // One non-daemon Timer is shared by the whole JVM. Its thread keeps the JVM alive after
        // main returns.
        timer = new Timer();
    }
    

    /**
     *  Scheduler empty constructor (to restrain access).
     *
     */
    private Scheduler()
    {
    }
    

    /**
     *  Schedule a task to run after delaySeconds.
     * 
     */
    public static void schedule(TimerTask task, int delaySeconds)
    {
        // Seconds are converted to milliseconds in int arithmetic. Delays above 2147483 seconds
        // overflow to a negative value, which Timer rejects.
        timer.schedule(task, delaySeconds * 1000);
    }


    /**
     *  Schedule a task at time Date.
     * 
     */
    public static void schedule(TimerTask task, Date firstTime)
    {
        timer.schedule(task, firstTime);
    }


    /**
     *  Schedule a repeating task, that executes every periodSeconds, starting 
     *  delaySeconds from now.
     * 
     */
    public static void schedule(TimerTask task, int delaySeconds, int periodSeconds)
    {
        // Both delay and period use int arithmetic, so the same 2147483-second limit applies.
        timer.schedule(task, delaySeconds * 1000, periodSeconds * 1000);
    }


    /**
     *  Schedule a repeating task, that executes every periodSeconds, starting 
     *  a firstTime.
     * 
     */
    public static void schedule(TimerTask task, Date firstTime, int periodSeconds)
    {
        // The period is multiplied as a long, so it has no int overflow limit.
        timer.schedule(task, firstTime, periodSeconds * 1000L);
    }
    
}//end public class Scheduler
