package com.quavilor.util;

import java.util.TimerTask;

/**
 *  Class used with Scheduler.
 */
public abstract class SchedulerTask extends TimerTask
{
    
}//end public abstract class SchedulerTask
