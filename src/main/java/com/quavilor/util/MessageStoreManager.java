/*
 * Periodically saves queued mail: the loop sleeps for the quavilor.smtp.serialize.timer interval
 * (30000 ms by default), then calls MessageStore.serialize, and onThreadDeath re-enters the same
 * loop.
 */
package com.quavilor.util;

public class MessageStoreManager extends ThreadCounter {

    public String getObjName() {
        return "com.quavilor.util.MessageStoreManager";
    }

    /**
     *  Restarts the serialization loop when this thread dies.
     */
    public boolean onThreadDeath() {
        runThread();

        return true;
    }

    public void runThread()
    {
      try {
        // A non-numeric property makes parseLong throw, so the loop never starts.
        long CONFIG_SLEEP =
                                  Long.parseLong(System.getProperty("quavilor.smtp.serialize.timer", "30000"));

       while (true)
       {
         // Failures here are swallowed so saving continues.
         try {
           sleep(CONFIG_SLEEP);

           // serialize current messages
			MessageStore.serialize();

         } catch (Exception e) {
           // keep running
         }
       }
	  }
	  catch (Exception e) {
		System.out.println("MessageStoreManager stopped");
	  }
    }
}
