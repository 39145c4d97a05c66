package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A simple first-in-first-out queue of Objects.  Elements are added to the tail of the queue, and
 * retrieved starting at the head of the queue.  This class extends Object, so it has the usual
 * Object methods, like .equals(), etc.
 */
public class BlockingQueue
{

    /** the queue's vector */
    protected Vector m_vQueue= new Vector();
    private static final String strings[]= {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };


    /**
     * Remove the element from the head of the queue, blocking until an element is available to
     * retrieve.
     *
     * @return the element.
     *
     * @throws InterruptedException if interrupted while trying to remove the element.
     *
     * @see #add(java.lang.Object)
     * @see #elementAt(int)
     * @see #remove(long)
     */
    public Object remove()
        throws InterruptedException
    {
        boolean flag= ThreadContinuous.controlFlag;
        synchronized (m_vQueue) {
            while (m_vQueue.isEmpty()) {
                m_vQueue.wait();
                if (flag) {
                    break;
                }
            }
            Object o= m_vQueue.firstElement();
            m_vQueue.removeElement(o);
            return o;
        }
    }


    /**
     * Remove the element from the head of the queue, blocking until an element is available to
     * retrieve, or the specifed timeout expires.
     *
     * @param lTimeout a timeout, in milliseconds, to wait before returning.
     *
     * @return the element.
     *
     * @throws ExceptionInvalidArgument if lTimeout is 0.
     * @throws ExceptionNoValue if timeout expired before we found an element in the queue, or
     *         if interrupted while waiting.
     *
     * @see #add(java.lang.Object)
     * @see #elementAt(int)
     * @see #remove()
     *
     */
    public Object remove(long lTimeout)
        throws ExceptionNoValue, ExceptionInvalidArgument
    {
        if (lTimeout == 0) {
            Trace.logError(strings[6], strings[2]);
            throw new ExceptionInvalidArgument(strings[1]);
        }
        try {
            boolean bTimedOut= false;

            synchronized (m_vQueue) {
                long lDeadline= System.currentTimeMillis() + lTimeout;
                while (m_vQueue.isEmpty() && !bTimedOut) {
                    m_vQueue.wait(lTimeout);
                    lTimeout= lDeadline - System.currentTimeMillis();
                    bTimedOut= m_vQueue.isEmpty() && (lTimeout <= 0);
                }
                if (bTimedOut) {
                    throw new ExceptionNoValue();
                }
                Object o= m_vQueue.firstElement();
                m_vQueue.removeElement(o);
                return o;
            }
        } catch (InterruptedException e) {
            Trace.logError(strings[3], strings[4] + e);
            throw new ExceptionNoValue();
        } catch (NoSuchElementException e) {
            Trace.logError(strings[0], strings[5] + e);
            throw new ExceptionNoValue();
        }
    }


    /**
     * Add the element to the tail of the queue.
     *
     * @param o an object to add to the tail of the queue.
     */
    public void add(Object o)
    {
        synchronized (m_vQueue) {
            m_vQueue.addElement(o);
            m_vQueue.notify();
        }
    }


    /**
     * Returns whether or not the queue is empty.
     *
     * @return true if the queue is empty.
     */
    public boolean isEmpty()
    {
        return (m_vQueue.isEmpty());
    }


    /**
     * Returns the number of elements in the queue.
     *
     * @return the number of elements.
     */
    public int size()
    {
        return (m_vQueue.size());
    }


    /**
     * Remove the element at the specified location in the queue.
     *
     * @param iElement the element in the queue to remove, starting at 0 (head of queue).
     */
    public void removeElementAt(int iElement)
    {
        synchronized (m_vQueue) {
            m_vQueue.removeElementAt(iElement);
        }
    }


    /**
     * Returns the element at the specified location in the queue, without removing it from the
     * queue.
     *
     * @param iElement the element in the queue to examine, starting at 0 (head of queue).
     *
     * @return the element.
     */
    public Object elementAt(int iElement)
    {
        synchronized (m_vQueue) {
            return m_vQueue.elementAt(iElement);
        }
    }


    /**
     * Removes the element from the queue if it exists in the queue.
     *
     * @param o object to be removed from the queue.
     *
     * @return true if the specified object was removed from the queue, or false if it was not
     *         found.
     */
    public boolean removeElement(Object o)
    {
        synchronized (m_vQueue) {
            return m_vQueue.removeElement(o);
        }
    }

    private static char []scrambleChars(String plaintext)
    {
        char []rval= plaintext.toCharArray();

        if (rval.length == 1) {
            rval[0] ^= 5;
        }

        return rval;
    }

    private static String unscramble(char []ciphertext)
    {
        char []rval= ciphertext;
        int mask;

        for (int i= 0; i < rval.length; i++) {
            switch (i % 5) {
                case 0:
                    mask= 24;
                    break;
                case 1:
                    mask= 67;
                    break;
                case 2:
                    mask= 4;
                    break;
                case 3:
                    mask= 118;
                    break;
                default:
                    mask= 5;
                    break;
            }
            rval[i] ^= mask;
        }
        return (new String(rval).intern());
    }
}
