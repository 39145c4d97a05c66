/*
 * Reads XML MIB descriptions with a SAX parser and records them as MibNode entries keyed by
 * AsnObjectIdentifier values. The static loadMib methods open each file, set up a parser that
 * skips external entities and DTDs, and run a fresh handler over one document. The handler keeps
 * parse state across callbacks. An object element sets the base OID and the object and module
 * names. Each nested node element appends one OID level and pushes its MibNode, and child elements
 * attach constraints, indexes, named values and description text to the node on top of that stack;
 * end events undo the push and the OID extension.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** SAX handler that loads MIB definitions from XML into MibNode objects. */
public class MibXmlLoader extends DefaultHandler
{
    /**
     * Name from the enclosing object element; with moduleName it is recorded on every node created
     * until the next object element replaces both.
     */
    private String objectName = null;
    private String moduleName = null;
    /**
     * OID of the innermost open element: the base OID from the object element, grown by one level
     * per open node element and cut back on each node end, so its length is the base length plus
     * the stack depth while node starts and ends pair up.
     */
    private AsnObjectIdentifier currentOid = null;
    /**
     * Raw list used as a stack of MibNode objects for the open node elements; the last entry is
     * the node that constraint, index, named-value and description elements apply to.
     */
    private ArrayList nodeStack = new ArrayList();
    /**
     * Collected character data; null means text is being ignored, and a non-null value means
     * characters() appends to it.
     */
    private String textBuffer = null;

    /**
     * Table of element and attribute names, built once at class initialization by passing each
     * literal through xorChars and then xorToString; the handler refers to entries only by index,
     * so reordering them changes which names each branch matches.
     */
    private static final String[] strings = new String[] {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
    };

    /** Load MIB definitions from an XML file, or from the matching files of a directory.
     *
     * Multiple calls add the contents of another MIB to the existing object identifiers.
     *
     * @param dir XML MIB definition file or directory
     * @throws IOException if a file can't be read or parsed
     */
    public static void loadMib(File dir) throws IOException
    {
        // Only the direct entries of a directory are examined; subdirectories are not searched.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i=0; i<files.length; i++) {
                try {
                    // Only entries whose names end with the suffix in strings[0] are loaded; the
                    // others are skipped without notice.
                    if (files[i].getName().endsWith(strings[0])) {
                        // The stream is closed by loadMib(InputStream) in its finally block,
                        // whether parsing succeeds or not.
                        loadMib(new FileInputStream(files[i]));
                    }
                }
                catch (IOException e) {
                    // The first failing file ends the loop; nodes from files parsed before it stay
                    // loaded, and later files are not read.
                    throw e;
                }
            }
        } else {
            try {
                loadMib(new FileInputStream(dir));
            }
            catch (IOException e) {
                throw e;
            }
        }
    }

    public static void loadMib(InputStream stream) throws IOException
    {
        try {
            // A new factory and parser are made for each stream, so separate calls share no parser
            // state; only what they record through MibNode.getOrCreate carries over.
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Don't resolve external entities or external DTDs
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // A fresh handler for each document starts with an empty stack, no OID and no text
            // buffer, so nothing left over from an earlier malformed file reaches this one.
            MibXmlLoader mibLoader = new MibXmlLoader();
            // Runtime exceptions from the callbacks, such as NumberFormatException from
            // Integer.parseInt on a non-numeric attribute, are not caught below and reach the
            // caller unwrapped; the stream is still closed by the finally block.
            saxParser.parse(stream, mibLoader);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            // Checked parser failures are rethrown as IOException carrying only the cause's
            // toString text, so callers handle a single exception type.
            throw new IOException(e.toString());
        } catch (SAXException e) {
            e.printStackTrace();
            throw new IOException(e.toString());
        } finally {
            // The caller hands over ownership of the stream, which is closed here and cannot be
            // reused after this call.
            stream.close();
        }
    }

    /**
     * Private, so instances come only from loadMib, one for each parsed document.
     */
    private MibXmlLoader()
    {
        super();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if (qName.equals(strings[19])) {
            /* Start of an object:
             * parse its base OID and remember object and module name.
             * All later nodes will inherit them.
             */
            objectName = attributes.getValue(attributes.getIndex(strings[40]));
            // For a missing attribute, getIndex returns -1 and getValue(-1) returns null; this
            // value is split without a null check, so an object element needs its OID attribute.
            String oidString = attributes.getValue(attributes.getIndex(strings[7]));
            moduleName = attributes.getValue(attributes.getIndex(strings[16]));
            // Example: if the separator in strings[30] splits the value into 1, 3 and 6, the base
            // OID becomes {1,3,6}.
            String[] digitStrings = oidString.split(strings[30]);
            int[] digits = new int[digitStrings.length];
            for (int i=0; i<digitStrings.length; i++) {
                digits[i] = Integer.parseInt(digitStrings[i]);
            }
            currentOid = new AsnObjectIdentifier(digits);
        }
        // A node element needs a preceding object element, because currentOid is null before one;
        // its offset attribute must parse as an integer.
        if (qName.equals(strings[28])) {
            /* Start of a node:
             * extend the current OID by one level,
             * parse the node attributes and store them into a MibNode.
             */
            int offset = Integer.parseInt(attributes.getValue(attributes.getIndex(strings[11])));
            // Example: with currentOid {1,3,6} and offset 1 the new OID is {1,3,6,1}; a new
            // AsnObjectIdentifier is built instead of changing the old one.
            int[] oldOidIds = currentOid.getOidValue();
            int[] newOidIds = new int[oldOidIds.length + 1];
            System.arraycopy(oldOidIds, 0, newOidIds, 0, oldOidIds.length);
            newOidIds[newOidIds.length-1] = offset;
            currentOid = new AsnObjectIdentifier(newOidIds);
            nodeStack.add(MibNode.getOrCreate(currentOid));
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // Records the current object and module names on the node, so the enclosing object
            // element's names apply to every nested node.
            currentNode.addMib(objectName, moduleName);
            String syntax = attributes.getValue(attributes.getIndex(strings[1]));
            if (syntax != null) {
                currentNode.setSyntax(syntax);
            }
            // Each recognised tree-type value maps to a fixed numeric code from 0 to 9, and any
            // other value gets 255; an absent attribute leaves the node's type unchanged. The
            // length constraint branch below reads this code.
            String treeType = attributes.getValue(attributes.getIndex(strings[9]));
            if (treeType != null) {
                if (treeType.equals(strings[17])) {
                    currentNode.setType(0);
                } else if (treeType.equals(strings[12])) {
                    currentNode.setType(1);
                } else if (treeType.equals(strings[43])) {
                    currentNode.setType(2);
                } else if (treeType.equals(strings[42])) {
                    currentNode.setType(3);
                } else if (treeType.equals(strings[29])) {
                    currentNode.setType(8);
                } else if (treeType.equals(strings[20])) {
                    currentNode.setType(9);
                } else if (treeType.equals(strings[15])) {
                    currentNode.setType(6);
                } else if (treeType.equals(strings[14])) {
                    currentNode.setType(7);
                } else if (treeType.equals(strings[22])) {
                    currentNode.setType(4);
                } else if (treeType.equals(strings[37])) {
                    currentNode.setType(5);
                } else {
                    currentNode.setType(255);
                }
            }
            // Access flags are only ever set to true here; an unrecognised value changes nothing,
            // and no branch clears a flag set earlier.
            String access = attributes.getValue(attributes.getIndex(strings[39]));
            if (access != null) {
                if (access.equals(strings[27])) {
                    currentNode.setReadable(true);
                } else if (access.equals(strings[32])) {
                    currentNode.setWritable(true);
                } else if (access.equals(strings[18])) {
                    currentNode.setReadable(true);
                    currentNode.setWritable(true);
                }
            }
            String textualConvention = attributes.getValue(attributes.getIndex(strings[26]));
            if (textualConvention != null) {
                currentNode.setTypeSymbol(textualConvention);
            }
            // Recognised status values map to codes 1 to 5; an unknown or absent value leaves the
            // status as it was.
            String status = attributes.getValue(attributes.getIndex(strings[10]));
            if (status != null) {
                if (status.equals(strings[34])) {
                    currentNode.setStatus(2);
                } else if (status.equals(strings[31])) {
                    currentNode.setStatus(1);
                } else if (status.equals(strings[2])) {
                    currentNode.setStatus(5);
                } else if (status.equals(strings[23])) {
                    currentNode.setStatus(4);
                } else if (status.equals(strings[4])) {
                    currentNode.setStatus(3);
                }
            }
        }
        // Starting from an empty string switches characters() into buffering until the matching
        // end element.
        if (qName.equals(strings[6])) {
            /* Start buffering the text content. */
            textBuffer = "";
        }
        // Constraint, index and named-value elements must sit inside a node element; with an empty
        // stack, get(-1) throws IndexOutOfBoundsException.
        if (qName.equals(strings[8])) {
            /* Add an integer constraint to the current MibNode. */
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // An absent minimum becomes Integer.MIN_VALUE, so the constraint sets no lower limit.
            String minString = attributes.getValue(attributes.getIndex(strings[33]));
            int min = Integer.MIN_VALUE;
            if (minString != null) {
                min = Integer.parseInt(minString);
            }
            currentNode.addConstraint(new IntMibConstraint(min));
        }
        if (qName.equals(strings[41])) {
            /* Add an integer range constraint to the current MibNode. */
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // Missing bounds default to the full int range: no min gives Integer.MIN_VALUE and no
            // max gives Integer.MAX_VALUE.
            String minString = attributes.getValue(attributes.getIndex(strings[45]));
            int min = Integer.MIN_VALUE;
            if (minString != null) {
                min = Integer.parseInt(minString);
            }
            String maxString = attributes.getValue(attributes.getIndex(strings[13]));
            int max = Integer.MAX_VALUE;
            if (maxString != null) {
                max = Integer.parseInt(maxString);
            }
            currentNode.addConstraint(new IntRangeMibConstraint(min, max));
        }
        if (qName.equals(strings[44])) {
            /* Add a length constraint to the current MibNode,
             * for string types (6, 7) a string length, else a byte array length.
             */
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String minString = attributes.getValue(attributes.getIndex(strings[36]));
            int min = Integer.MIN_VALUE;
            if (minString != null) {
                min = Integer.parseInt(minString);
            }
            String maxString = attributes.getValue(attributes.getIndex(strings[21]));
            int max = Integer.MAX_VALUE;
            if (maxString != null) {
                max = Integer.parseInt(maxString);
            }
            // Relies on the type code set by the enclosing node element's tree-type attribute;
            // codes 6 and 7 get a string length constraint, and every other code gets a byte-array
            // length constraint.
            if ((currentNode.getType() == 6)
                    || (currentNode.getType() == 7))
            {
                currentNode.addConstraint(new StringLengthMibConstraint(min, max));
            } else {
                currentNode.addConstraint(new ByteArrayLengthMibConstraint(min, max));
            }
        }
        if (qName.equals(strings[24])) {
            /* Link the current node to the node of the given OID. */
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // The attribute is split with the separator in strings[5] and each part must parse as
            // an integer; the linked node is found by that full OID, whatever the current OID is.
            String[] digitStrings = attributes.getValue(attributes.getIndex(strings[35]))
                .split(strings[5]);
            int[] digits = new int[digitStrings.length];
            for (int i=0; i<digitStrings.length; i++) {
                digits[i] = Integer.parseInt(digitStrings[i]);
            }
            currentNode.addIndex(MibNode.getOrCreate(new AsnObjectIdentifier(digits)));
        }
        if (qName.equals(strings[38])) {
            /* Add a name/value pair to the current MibNode. */
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // Either attribute may be absent, and null is then passed in its place.
            currentNode.addNamedValue(
                attributes.getValue(attributes.getIndex(strings[25])),
                attributes.getValue(attributes.getIndex(strings[3])));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Mirrors each node start: it removes the top MibNode and drops the last OID level, for
        // example {1,3,6,1} back to {1,3,6}.
        if (qName.equals(strings[46])) {
            /* End of a node:
             * roll back the node hierarchy and shorten the current OID.
             */
            nodeStack.remove(nodeStack.size() - 1);
            int[] oldOidIds = currentOid.getOidValue();
            int[] newOidIds = new int[oldOidIds.length - 1];
            System.arraycopy(oldOidIds, 0, newOidIds, 0, newOidIds.length);
            currentOid = new AsnObjectIdentifier(newOidIds);
        }
        // The top node's description is set even if no text arrived; it is then the empty string,
        // or null if buffering never started.
        if (qName.equals(strings[47])) {
            /* Hand the buffered text to the current node and stop buffering. */
            MibNode currentNode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            currentNode.setDescription(textBuffer);
            textBuffer = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may split one text run over several calls, so chunks are appended; outside
        // buffering, all character data, including whitespace between elements, is discarded.
        if (textBuffer != null) {
            textBuffer += new String(ch, start, length);
        }
    }

    /**
     * Only a one-character input is changed, by XOR with 0x66; longer or empty input comes back as
     * its plain characters.
     */
    private static char[] xorChars(String in) {
        char[] out = in.toCharArray();
        if (out.length == 1) {
            out[0] = (char)(0x66 ^ out[0]);
        }
        return out;
    }
    
    private static String xorToString(char[] in) {
        // Each character is XORed with a key chosen by its position modulo 5: 0x41, 0x14, 0x27,
        // 0x4a, 0x66. Example: position 7 gives 7 % 5 = 2, so key 0x27.
        for (int i=0, len=in.length; i<len; ++i) {
            switch (i % 5) {
            case 0:
                in[i] = (char)(0x41 ^ in[i]);
                break;
            case 1:
                in[i] = (char)(0x14 ^ in[i]);
                break;
            case 2:
                in[i] = (char)(0x27 ^ in[i]);
                break;
            case 3:
                in[i] = (char)(0x4a ^ in[i]);
                break;
            default:
                in[i] = (char)(0x66 ^ in[i]);
                break;
            }
        }
        // The array is changed in place and the resulting string is interned, so equal table
        // entries share one instance.
        return new String(in).intern();
    }
}
