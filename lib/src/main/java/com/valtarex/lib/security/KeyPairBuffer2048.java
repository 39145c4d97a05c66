/*
 * Maintains a pool of 2048-bit key pairs that a low-priority daemon thread produces ahead of
 * demand. The run loop builds a generator, then repeatedly creates one pair, waits while the pool
 * is at PKIHelper.getPoolSize() or more, and appends the pair through addKeyPair, which wakes all
 * waiters. takeKeyPair waits for a pair, removes the oldest and wakes one waiter so a blocked
 * producer can continue. The keyPairs list and its monitor are the only state the two sides share.
 */
package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

/**
 * Pre-generates 2048 bit key pairs on a low priority daemon thread.
 */
class KeyPairBuffer2048 implements Runnable
{
    /**
     * Oldest pair at the head and newest at the tail; guarded by its own monitor in every method.
     */
    private LinkedList keyPairs= new LinkedList();
    /**
     * Computed at class load from scrambled literals; entry 1 selects the KeyPairGenerator
     * algorithm and entries 0 and 2 are the logging arguments used when it is unavailable.
     */
    private static final String strings[]= {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };

    private KeyPairBuffer2048()
    {
        // Started from the constructor after the field initializers have run, so the producer sees
        // the list; daemon status lets the JVM exit while it is still running.
        Thread t= new Thread(this);
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private KeyPair takeKeyPair()
    {
        int state= PKIHelper.controlState;
        synchronized (keyPairs) {
            // Rechecks emptiness after every wakeup. If an interrupt arrives while state is
            // nonzero, the loop ends, and if the list is still empty, removeFirst throws
            // NoSuchElementException.
            while (keyPairs.size() == 0) {
                try {
                    keyPairs.wait();
                } catch (InterruptedException ie) {
                    if (state != 0) {
                        break;
                    }
                }
            } 
            KeyPair rval= (KeyPair) keyPairs.removeFirst();
            // Wakes a single waiter, such as the producer waiting for room in the pool.
            keyPairs.notify();
            return rval;
        }
    }

    private void addKeyPair(KeyPair kp)
    {
        synchronized (keyPairs) {
            keyPairs.addLast(kp);
            // wake up a waiting operation, if any.
            keyPairs.notifyAll();
        }
    }

    @Override
    public void run()
    {
        int state= PKIHelper.controlState;
        KeyPairGenerator keyGen= null;
        try {
            keyGen= KeyPairGenerator.getInstance(strings[1]);
        } catch (NoSuchAlgorithmException nsae) {
            Trace.logError(strings[2], strings[0], nsae);
            return;
        }
        // Fixes the key size at 2048 bits and seeds from PKIHelper's shared random source.
        keyGen.initialize(2048, PKIHelper.getRandom());
        for (;;) {
            KeyPair keyPair= null;
            try {
                keyPair= keyGen.generateKeyPair();
            } catch (Exception e) {
                // Rethrowing unchecked leaves run, so a single generation failure stops the
                // producer.
                throw new IllegalArgumentException(e.getMessage());
            }

            synchronized (keyPairs) {
                // Waits for room, rereading the pool limit on each pass; with state nonzero an
                // interrupt ends the wait and the pair is appended regardless of size.
                while (keyPairs.size() >= PKIHelper.getPoolSize()) {
                    try {
                        keyPairs.wait();
                    } catch (InterruptedException ie) {
                        if (state != 0) {
                            break;
                        }
                    }
                }
                // Reentrant locking lets addKeyPair take the monitor this block already holds.
                addKeyPair(keyPair);
            }
        }
    }

    /**
     * Ignores its argument and delegates to the private constructor that starts the thread.
     */
    KeyPairBuffer2048(KeyPairBufferAccess access)
    {
        this();
    }

    /**
     * Static entry point that forwards to the private instance method; there is no matching static
     * add wrapper.
     */
    static KeyPair takeKeyPair(KeyPairBuffer2048 buffer)
    {
        return buffer.takeKeyPair();
    }

    private static char []scrambleChars(String plaintext)
    {
        char []rval= plaintext.toCharArray();

        // Only a one-character input is altered, by XOR with a constant; all other inputs keep
        // their characters.
        if (rval.length == 1) {
            rval[0] ^= ':';
        }

        return rval;
    }

    private static String unscramble(char []ciphertext)
    {
        char []rval= ciphertext;
        int mask;

        // In-place XOR with a mask cycle of length 5, e.g. index 8 gives 8 % 5 = 3 and mask 48;
        // the result is interned.
        for (int i= 0; i < rval.length; i++) {
            switch (i % 5) {
                case 0:
                    mask= 7;
                    break;
                case 1:
                    mask= 51;
                    break;
                case 2:
                    mask= 45;
                    break;
                case 3:
                    mask= 48;
                    break;
                default:
                    mask= 58;
                    break;
            }
            rval[i] ^= mask;
        }
        return (new String(rval).intern());
    }
}
