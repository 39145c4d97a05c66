/*
 * Checks that Trace's stream and writer wrappers pass every form of write through unchanged to the
 * wrapped target.
 */
package com.valtarex.lib.debug;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class TraceStreamTest
{
    @Test
    void traceStreamsPassEverythingThrough() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TraceOutputStream out = new TraceOutputStream("stream", null, bytes);
        out.write('a');
        out.write(new byte[] { 'b', 'c' });
        // Offset 1 and length 1 write only 'd', so neither x nor y may appear in the output.
        out.write(new byte[] { 'x', 'd', 'y' }, 1, 1);
        out.close();
        assertEquals("abcd", bytes.toString());

        StringWriter chars = new StringWriter();
        TraceWriter writer = new TraceWriter("writer", null, chars);
        writer.write('a');
        writer.write(new char[] { 'b' });
        writer.write(new char[] { 'x', 'c' }, 1, 1);
        writer.write("d");
        // Offset 1 and length 1 of "xey" pass only 'e', which completes "abcde".
        writer.write("xey", 1, 1);
        writer.flush();
        writer.close();
        assertEquals("abcde", chars.toString());
    }
}
