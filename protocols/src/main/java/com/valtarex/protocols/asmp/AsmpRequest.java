package com.valtarex.protocols.asmp;

/**
 * One ASMP message: its data (a list of fields ended by 0xFF), its command id
 * and its sequence number. A request that is sent waits here for its reply,
 * whose data and command id then replace its own.
 */
class AsmpRequest
{
    private byte[] data;
    private int commandID;
    private int sequence;
    private boolean replied = false;

    AsmpRequest(byte[] data, int commandID, int sequence)
    {
        this.data = data;
        this.commandID = commandID;
        this.sequence = sequence;
    }

    synchronized byte[] getData()
    {
        return data;
    }

    synchronized int getCommandID()
    {
        return commandID;
    }

    /**
     * Unsynchronized, because sequence is only assigned in the constructor.
     */
    int getSequence()
    {
        return sequence;
    }

    /**
     * The reply's data and command id replace this request's own, and every waiter is woken.
     */
    synchronized void setReply(AsmpRequest reply)
    {
        data = reply.getData();
        commandID = reply.getCommandID();
        replied = true;
        notifyAll();
    }

    /**
     * @return true if the reply came within the timeout, in milliseconds.
     */
    synchronized boolean waitForReply(long timeout)
    {
        // The deadline is fixed once, so early or spurious wakeups never extend the total wait.
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        // A zero or negative timeout returns at once; the left > 0 guard keeps wait(0) from
        // blocking forever.
        while (!replied && left > 0)
        {
            try
            {
                wait(left);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait and reports whether a reply had already come.
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return replied;
    }
}
