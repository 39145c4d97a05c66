package com.valtarex.lib.util;

/**
 * A thread that performs its task again and again, sleeping a fixed time
 * between two passes, until it is stopped.  Subclasses implement
 * <code>performTask()</code> and may override <code>cleanup()</code>, which
 * runs once as the thread ends.
 */
public abstract class ThreadContinuous extends Thread
{
    public static boolean controlFlag= false;

    /** milliseconds to sleep between two passes, 0 for none */
    private long m_lSleepTime;

    /**
     * volatile, so a stop requested from another thread is seen by the loop.
     */
    private volatile boolean m_bRunning= true;

    /**
     * @param lSleepTime milliseconds to sleep between two passes of the task, 0 for no sleep.
     */
    public ThreadContinuous(long lSleepTime)
    {
        m_lSleepTime= lSleepTime;
    }

    /**
     * One pass of the thread's work.
     */
    protected abstract void performTask();

    /**
     * Runs once as the thread ends.
     */
    protected void cleanup()
    {
    }

    @Override
    public void run()
    {
        try {
            while (m_bRunning) {
                performTask();
                // The second check skips the sleep when a stop was requested during the pass.
                if (m_lSleepTime > 0 && m_bRunning) {
                    try {
                        // An interrupt ends the sleep early. Without a stop, the next pass simply
                        // starts sooner.
                        sleep(m_lSleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } finally {
            // Runs even when performTask throws.
            cleanup();
        }
    }

    /**
     * Asks the thread to end after its current pass.
     */
    public void stopThread()
    {
        m_bRunning= false;
        // Interrupting wakes a sleeping thread, so stopping does not wait out the sleep.
        interrupt();
    }

    /**
     * Stops the thread and waits for it to end.
     *
     * @param lTimeout the longest time to wait, in milliseconds.
     */
    public void stopThreadAndWait(long lTimeout)
    {
        stopThread();
        // A thread joining itself could not finish while waiting; with lTimeout 0, join has no
        // time limit.
        if (Thread.currentThread() != this) {
            try {
                join(lTimeout);
            } catch (InterruptedException e) {
            }
        }
    }
}
