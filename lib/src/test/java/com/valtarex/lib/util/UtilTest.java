/*
 * Exercises the util classes with one behaviour per test: the blocking queue's order and timeouts,
 * credential cloning, the capped string store's file round trip, bundle loading, class lookup,
 * properties comparison and resource placeholders. Files go into a fresh JUnit temporary
 * directory, and the one test that swaps System.out restores it afterwards.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
    @TempDir
    File dir;

    @Test
    void blockingQueueIsFirstInFirstOutAndItsTimedRemoveFails() throws Exception
    {
        BlockingQueue queue= new BlockingQueue();
        queue.add("a");
        queue.add("b");
        assertEquals("a", queue.remove());
        assertEquals("b", queue.remove(1000));
        // A timeout of 0 is rejected as an argument, while a positive timeout on an empty queue
        // ends in ExceptionNoValue after about 50 ms.
        assertThrows(ExceptionInvalidArgument.class, () -> queue.remove(0));
        assertThrows(ExceptionNoValue.class, () -> queue.remove(50));

        // The helper thread adds "c" after 100 ms, so remove(5000) must block and then return it
        // well inside its timeout.
        new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } queue.add("c"); }).start();
        assertEquals("c", queue.remove(5000));
    }

    @Test
    void blockingQueueTimedRemoveWaitsOnWhenAnotherTakerWins() throws Exception
    {
        BlockingQueue queue= new BlockingQueue();
        Object[] taken= new Object[1];
        Thread waiter= new Thread(() -> { try { taken[0]= queue.remove(5000); } catch (Exception e) { taken[0]= e; } });
        waiter.start();
        // Polls until the waiter sits in its timed remove, so the later add cannot reach the queue
        // before the waiter is waiting.
        while (waiter.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);
        // While holding the m_vQueue monitor, the test adds "first" and takes it at once, so
        // whenever the waiter resumes it finds the queue empty again. The waiter must keep waiting
        // within its 5000 ms instead of failing, and it must end with "second" rather than an
        // exception.
        synchronized (queue.m_vQueue) {
            queue.add("first");
            assertEquals("first", queue.remove(1000));
        }
        Thread.sleep(100);
        queue.add("second");
        waiter.join(5000);
        assertEquals("second", taken[0]);
    }

    @Test
    void credentialsCloneCopiesUserAndAttributes()
    {
        Credentials credentials= new Credentials("user", "secret");
        credentials.setAttribute("host", "device");
        credentials.setAttribute("port", Integer.valueOf(22));

        // The copy is taken before clearCredentials, so its name, password and attributes must
        // survive the clear while the original loses them.
        Credentials copy= (Credentials)credentials.clone();
        credentials.clearCredentials();

        assertEquals("user", copy.getUsername());
        assertEquals("secret", copy.getPassword());
        assertEquals("device", copy.getAttribute("host"));
        // The Integer 22 reads back as the text "22", and a missing key yields the default that is
        // passed in.
        assertEquals("22", copy.getAttributeAsString("port"));
        assertEquals("none", copy.getAttributeAsString("missing", "none"));
        assertNull(credentials.getAttribute("host"));
        assertEquals("", credentials.getUsername());
    }

    @Test
    void comboBoxStoreWritesReadsMovesAndCaps() throws Exception
    {
        String file= new File(dir, "store.txt").getPath();
        // The last argument caps the store: the later asserts never see more than 3 entries.
        DefaultComboBoxModelStringStore store= new DefaultComboBoxModelStringStore(file, false, 3);
        store.addElement("one");
        store.addElement("two");
        // Adding "one" a second time keeps a single copy, so the size stays 2.
        store.addElement("one");
        assertEquals(2, store.getSize());
        // Inserting the existing "two" at index 0 moves it to the front instead of duplicating it.
        store.insertElementAt("two", 0);
        assertEquals("two", store.getElementAt(0));
        assertEquals(2, store.getSize());
        store.addElement("three");
        store.addElement("four");
        assertEquals(3, store.getSize());
        // With the store full, inserting "five" at the front still leaves 3 entries; the reread
        // below gives the order five, two, one.
        store.insertElementAt("five", 0);
        assertEquals("five", store.getElementAt(0));
        assertEquals(3, store.getSize());
        store.write();

        // Reopened with true, the store loads the written file and must give the same three
        // entries in the same order.
        DefaultComboBoxModelStringStore read= new DefaultComboBoxModelStringStore(file, true, 3);
        assertEquals(3, read.getSize());
        assertEquals("five", read.getElementAt(0));
        assertEquals("two", read.getElementAt(1));
        assertEquals("one", read.getElementAt(2));
        // A blank file name is refused at construction.
        assertThrows(ExceptionInvalidArgument.class, () -> new DefaultComboBoxModelStringStore(" ", false));
    }

    @Test
    void threadLocalizationLoadsAClassBundle()
    {
        ResourceBundle bundle= ThreadLocalization.getBundle(TestMessages.class.getName());
        assertEquals("Hello", bundle.getString("greeting"));
        // The keys go into TreeSets so that the check ignores enumeration order.
        Set keys= new TreeSet(Collections.list(bundle.getKeys()));
        assertEquals(new TreeSet(java.util.Arrays.asList("farewell", "greeting")), keys);
    }

    @Test
    void classLoadingFindsClassesByName() throws Exception
    {
        assertEquals(String.class, ClassLoading.forName("java.lang.String"));
        assertThrows(ClassNotFoundException.class, () -> ClassLoading.forName("no.such.Type"));
    }

    @Test
    void propertiesCompareCountsTheDifferences() throws Exception
    {
        File left= new File(dir, "left.properties");
        File right= new File(dir, "right.properties");
        Files.writeString(left.toPath(), "same=1\nchanged=2\nleftOnly=3\n");
        Files.writeString(right.toPath(), "same=1\nchanged=20\nrightOnly=4\n");

        ByteArrayOutputStream out= new ByteArrayOutputStream();
        PrintStream saved= System.out;
        // Output is captured through System.out and restored in finally, so a failing main cannot
        // leave later tests writing into the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            PropertiesCompare.main(new String[] { left.getPath(), right.getPath() });
        } finally {
            System.setOut(saved);
        }
        String text= out.toString();
        assertTrue(text.contains("leftOnly"), text);
        assertTrue(text.contains("rightOnly"), text);
        assertTrue(text.contains("changed"), text);
        assertFalse(text.contains("same"), text);
        // The differing keys are leftOnly, rightOnly and changed, so the output must end with 3;
        // the unchanged key "same" must not be printed.
        assertTrue(text.trim().endsWith("3"), text);
    }

    @Test
    void resourceManagerGivesValuesAndPlaceholders()
    {
        ResourceManager manager= ResourceManager.getManager(TestMessages.class.getName());
        assertEquals("Hello", manager.getString("greeting"));
        // A missing key, and any key of a bundle name that does not exist, yield a placeholder
        // text that contains the key.
        assertTrue(manager.getString("missing").contains("missing"));
        assertTrue(ResourceManager.getManager("no.such.bundle").getString("key").contains("key"));
    }
}
