/*
 * Converts an ASN.1 MIB source file into XML from the command line. main reads the arguments,
 * registers any extra search paths with MibbleLoader, loads the given file, then passes every MIB
 * that Mib then reports to MibXmlExporter, writing one XML file per MIB. An optional argument also
 * makes it write a generated Java source file through writeDescriptorFile. All console messages
 * and generated lines come from a static string table that is built when the class is initialized,
 * so the table must be filled before main or any helper runs.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members; the class is a command-line entry point plus its helpers.
 */
public class AsnToMibXml {
    /**
     * Shared switch copied into main; while it is zero each argument is handled by one branch and
     * every loop runs to completion, and when it is non-zero the loops stop after their first
     * pass.
     */
    public static int flag;

    /**
     * Each entry runs through stringToChars and then decrypt during class initialization. Entries
     * 0 to 52 are the lines of the generated descriptor source, 53 to 77 are main's messages and
     * option names, and 78 to 85 are the usage text.
     */
    private static final String[] strings = new String[] {
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")), decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")),
            decrypt(stringToChars("")) };

    /**
     * Private so that no instances are made; everything is reached through the static methods.
     */
    private AsnToMibXml() {}

    /**
     * Prints the usage text, with the class's own name inserted into one line, and ends the
     * process with the given status: 0 when help is asked for, 1 for bad arguments.
     */
    private static void printUsageAndExit(int code) {
        System.out.println();
        System.out.println(strings[82]);
        System.out.println(strings[84]);
        System.out.println(strings[78] + AsnToMibXml.class.getName() + " " + strings[81]);
        System.out.println("");
        System.out.println(strings[79]);
        System.out.println(strings[85]);
        System.out.println(strings[80]);
        System.out.println(strings[83]);
        // System.exit does not return normally, so the continue checks that follow calls to this
        // method in main are not reached.
        System.exit(code);
    }

    public static void main(String[] args) throws Exception {
        // Read once into a local, so the whole argument loop sees a single value even though it
        // shadows the static field.
        int flag = AsnToMibXml.flag;
        Trace.startLogging(null);

        String asnFile = null;
        String descFileName = null;
        // Each next_is flag marks that the previous argument was an option, so the current
        // argument is taken as that option's value and the flag is then cleared.
        boolean next_is_referencepath = false;
        boolean next_is_resourcepath = false;
        boolean next_is_descformat = false;
        boolean export_descriptions = false;

        // Parse arguments; while the flag is zero each argument is handled by the first matching case only
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            // Turns on description export for the XML and prints a notice straight away, before
            // any MIB is loaded.
            if (arg.equals(strings[76])) {
                export_descriptions = true;
                System.out.println(strings[53]);
                if (flag == 0)
                    continue;
                // Only reached when the switch is non-zero, because a zero value continues first.
                AsnObject.flag++;
            }
            if (arg.equals(strings[55])) {
                next_is_descformat = true;
                if (flag == 0)
                    continue;
            }
            if (arg.equals(strings[77])) {
                next_is_referencepath = true;
                if (flag == 0)
                    continue;
            }
            if (arg.equals(strings[62])) {
                next_is_resourcepath = true;
                if (flag == 0)
                    continue;
            }
            if (arg.equals(strings[68])) {
                printUsageAndExit(0);
                if (flag == 0)
                    continue;
            }
            if (arg.equals(strings[61])) {
                printUsageAndExit(0);
                if (flag == 0)
                    continue;
            }
            if (arg.startsWith("")) {
                System.out.println(strings[72]);
                printUsageAndExit(1);
                if (flag == 0)
                    continue;
            }
            // Consumes the value after the reference-path option and registers each entry as a
            // directory for MibbleLoader to search.
            if (next_is_referencepath) {
                next_is_referencepath = false;
                // Splits on the platform path separator, for example "a:b" on Unix gives two
                // entries, and "a::b" gives "a", "" and "b".
                String[] refpath = arg.split(File.pathSeparator);
                for (int i2 = 0; i2 < refpath.length; i2++) {
                    // Skips the empty pieces that doubled or trailing separators produce.
                    if (refpath[i2].length() > 0) {
                        MibbleLoader.addReferencePath(new File(refpath[i2]));
                        System.out.println(strings[56] + refpath[i2]);
                    }
                    if (flag != 0)
                        break;
                }
                if (flag == 0)
                    continue;
            }
            if (next_is_resourcepath) {
                next_is_resourcepath = false;
                String[] refpath = arg.split(File.pathSeparator);
                for (int i2 = 0; i2 < refpath.length; i2++) {
                    if (refpath[i2].length() > 0) {
                        MibbleLoader.addResourceReferencePath(refpath[i2]);
                        System.out.println(strings[70] + refpath[i2]);
                    }
                    if (flag != 0)
                        break;
                }
                if (flag == 0)
                    continue;
            }
            // Consumes the value after the descriptor option as a dotted class name for
            // writeDescriptorFile.
            if (next_is_descformat) {
                next_is_descformat = false;
                // A second descriptor option would replace the first value, so it is rejected with
                // the usage text and status 1.
                if (descFileName != null) {
                    System.out.println(strings[58]);
                    printUsageAndExit(1);
                }
                descFileName = arg;
                if (flag == 0)
                    continue;
            }
            // Any argument not consumed by an option is the MIB file; only one is allowed, so a
            // second one ends the run with status 1.
            if (asnFile != null) {
                System.out.println(strings[64]);
                printUsageAndExit(1);
            }
            asnFile = arg;
            if (flag != 0)
                break;
        }

        // The MIB file is required; without it the usage text is printed and the process exits
        // with status 1.
        if (asnFile == null) {
            System.out.println(strings[75]);
            printUsageAndExit(1);
        }

        // Load time is measured in wall-clock milliseconds and printed between two fixed message
        // parts.
        long startTime = System.currentTimeMillis();
        System.out.println(strings[71] + asnFile);
        MibbleLoader.loadMib(new File(asnFile), true);
        long endTime = System.currentTimeMillis();
        System.out.println(strings[59] + (endTime - startTime) + strings[57]);

        Mib.dumpLoadedMibs(true);
        // The map keys are MIB names and drive the export loop below.
        Map mibMap = Mib.getAllMibs();
        Trace.logInfo(strings[66], strings[65] + mibMap);
        MibXmlExporter exporter = new MibXmlExporter();
        // Set once before the loop, so the same description setting applies to every exported MIB.
        exporter.setExportDescriptions(export_descriptions);

        startTime = System.currentTimeMillis();
        // The raw key set is cast without a check; a key that is not a String would throw
        // ClassCastException when it is assigned to mibName.
        for (String mibName : (Set<String>) mibMap.keySet()) {
            System.out.println(strings[63] + mibName + strings[67]);
            // The output name is the MIB name plus a fixed suffix, resolved against the working
            // directory, so an existing file with that name is overwritten.
            FileOutputStream fos = new FileOutputStream(mibName + strings[73]);
            exporter.export(mibName, fos);
            fos.close();
            // Called once per MIB with the same class name, so the descriptor file is rewritten
            // each time and ends up naming the last MIB exported.
            if (descFileName != null) {
                System.out.println(strings[74] + descFileName);
                writeDescriptorFile(descFileName, mibName + strings[54]);
            }
            if (flag != 0)
                break;
        }
        endTime = System.currentTimeMillis();
        System.out.println(strings[69] + (endTime - startTime) + strings[60]);
    }

    /**
     * Generates a Java source file for the dotted class name whose text refers to the given MIB
     * file name. The file is written line by line from the string table, with the class and MIB
     * names inserted at fixed places.
     */
    private static void writeDescriptorFile(String descClassName, String mibFileName) throws IOException {
        // Maps the dotted name to a path, for example "a.b.Desc" becomes "a/b/Desc" on Unix, plus
        // a fixed suffix.
        String fileName = descClassName.replace('.', File.separatorChar) + strings[52];
        String javaPackage = null;
        // With "a.b.Desc", javaPackage becomes "a.b" and the class name "Desc". A name with no dot
        // leaves javaPackage null, so the package line below is skipped.
        int pos = descClassName.lastIndexOf('.');
        if (pos != -1) {
            javaPackage = descClassName.substring(0, pos);
            descClassName = descClassName.substring(pos + 1);
        }
        // The leading separator makes the path start at the root instead of the working directory.
        File descFile = new File("" + File.separator + fileName);
        // Creates the package directories before the stream is opened, since FileOutputStream does
        // not create missing parents.
        descFile.getParentFile().mkdirs();

        FileOutputStream fos = new FileOutputStream(descFile);
        PrintWriter ps = new PrintWriter(fos);

        ps.println(strings[5]);
        ps.println(strings[41] + descFile.getName());
        ps.println(strings[22]);
        ps.println(strings[10]);
        ps.println(strings[48]);
        ps.println(strings[49]);
        ps.println(strings[24]);
        if (javaPackage != null) {
            ps.println(strings[25] + javaPackage + "");
        }
        ps.println("");
        ps.println(strings[26]);
        ps.println("");
        ps.println(strings[1]);
        ps.println(strings[30]);
        ps.println("");
        ps.println(strings[23]);
        ps.println(strings[11]);
        ps.println(strings[8] + mibFileName + strings[39]);
        ps.println(strings[33]);
        ps.println(strings[17]);
        ps.println(strings[12]);
        ps.println(strings[38]);
        ps.println(strings[28]);
        ps.println("");
        ps.println(strings[42] + descClassName);
        ps.println("");
        ps.println("");
        ps.println(strings[40]);
        ps.println(strings[6]);
        ps.println(strings[36]);
        ps.println(strings[21]);
        ps.println(strings[51]);
        ps.println(strings[4]);
        ps.println(strings[0]);

        // From here the class name and MIB file name are inserted into the generated lines that
        // refer to them.
        ps.println(strings[7] + descClassName + strings[13] + mibFileName + strings[43]);
        ps.println(strings[46] + descClassName + strings[15] + mibFileName + strings[47]);

        ps.println(strings[34]);
        ps.println(strings[37] + descClassName + strings[19] + mibFileName + strings[50]);
        ps.println(strings[2]);
        ps.println(strings[44]);
        ps.println(strings[20]);
        ps.println(strings[3] + descClassName + strings[31] + mibFileName + strings[9]);
        ps.println(strings[45]);
        ps.println(strings[35]);
        ps.println(strings[27]);
        ps.println(strings[14] + descClassName + strings[16] + mibFileName + strings[18]);
        ps.println(strings[29]);

        ps.println(strings[32]);
        ps.println("");

        // The writer is flushed before the underlying stream is closed; otherwise buffered text
        // would be lost.
        ps.flush();
        fos.close();
    }

    /**
     * A one-character input is first XORed with '`', so together with decrypt's key 'j' at index 0
     * a single character is XORed with 0x0A. For example, 'A' (0x41) becomes 0x21 here and then
     * 'K' (0x4B). Longer inputs pass through unchanged.
     */
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '`');
        }
        return chars;
    }

    /**
     * XORs each character in place with a key that repeats every five positions: 'j', 'b', 'Z',
     * 'e', '`', then 'j' again at index 5. For example, 'A' (0x41) at index 0 gives 0x41 ^ 0x6A =
     * 0x2B, '+'. Applying the same key again gives back the input.
     */
    private static String decrypt(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            final char c = chars[i];
            final int m = i % 5;
            final char key = m == 0 ? 'j' : m == 1 ? 'b' : m == 2 ? 'Z' : m == 3 ? 'e' : '`';
            chars[i] = (char) (c ^ key);
        }
        // Interned so that equal table entries share one String instance.
        return new String(chars).intern();
    }

}
