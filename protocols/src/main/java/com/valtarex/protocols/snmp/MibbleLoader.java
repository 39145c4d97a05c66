/*
 * Reads MIB definitions through one shared Mibble MibLoader and copies every OID-valued symbol
 * into MibNode entries: name, access, description, status, indexes, a syntax type code, value
 * constraints and named values. loadMib either walks a directory or loads one file, then
 * registerMib converts each value symbol with toAsnObjectIdentifier and fills its node, passing
 * constraints to applyConstraint and enumerations to applyNamedValues. Reference directories added
 * earlier decide where the loader resolves imported MIBs, and that loader state persists across
 * calls. The loading methods read AbstractMibAccess.abortFlag once on entry and use it to cut
 * loops short. Log texts come from a static table built by two XOR helpers when the class loads.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * The casts of getAllSymbols, getConstraintList and getValues to generic collections are
 * unchecked; this annotation silences those warnings.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MibbleLoader
{
  // Shared by every static method, so directories added through either add method stay registered
  // for all later loads. It is declared before the static block, so it already exists when that
  // block calls addResourceReferencePath.
  private static MibLoader loader = new MibLoader();
  // Message and property-key texts looked up by index across the class; each entry is a literal
  // run through stringToChars and then charsToString.
  private static final String[] strings;
  static
  {
    // The index comments give the position each call site uses, so entries must keep their order.
    strings =
      new String[]
          {
              charsToString(stringToChars("")), // 0
              charsToString(stringToChars("")), // 1
              charsToString(stringToChars("")), // 2
              charsToString(stringToChars("")), // 3
              charsToString(stringToChars("")), // 4
              charsToString(stringToChars("")), // 5
              charsToString(stringToChars("")), // 6
              charsToString(stringToChars("")), // 7
              charsToString(stringToChars("")), // 8
              charsToString(stringToChars("")), // 9
              charsToString(stringToChars("")), // 10
              charsToString(stringToChars("")), // 11
              charsToString(stringToChars("")), // 12
              charsToString(stringToChars("")), // 13
              charsToString(stringToChars("")), // 14
              charsToString(stringToChars("")), // 15
              charsToString(stringToChars("")), // 16
              charsToString(stringToChars("")), // 17
              charsToString(stringToChars("")), // 18
              charsToString(stringToChars("")), // 19
              charsToString(stringToChars("")), // 20
              charsToString(stringToChars("")), // 21
              charsToString(stringToChars("")), // 22
              charsToString(stringToChars("")), // 23
              charsToString(stringToChars("")), // 24
              charsToString(stringToChars("")), // 25
              charsToString(stringToChars(""))  // 26
          };
    // Registers two classpath resource directories on the shared loader during class
    // initialization, before any loadMib call can run.
    addResourceReferencePath(charsToString(stringToChars("")));
    addResourceReferencePath(charsToString(stringToChars("")));
  }

  /**
   * Adds a directory in which the loader looks up referenced Mibs.
   */
  public static void addReferencePath(File referenceDirectoryPath)
  {
    loader.addDir(referenceDirectoryPath);
  }
  
  // Adds a classpath resource directory, rather than a file system directory, in which the shared
  // loader resolves referenced MIBs.
  public static void addResourceReferencePath(String path)
  {
    loader.addResourceDir(path);
  }
  
  /**
   * Loads a Mib from a given File. If a Directory file is given all files in it
   * with the Mib file suffix are loaded.
   */
  public static void loadMib(File file) throws IOException
  {
    // Delegates with verbose off, so failures are traced and thrown but not printed to standard
    // error.
    loadMib(file, false);
  }

  /**
   * Loads a Mib from a given File. If a Directory file is given all files in it
   * with the Mib file suffix are loaded.
   */
  public static void loadMib(File file, boolean verbose) throws IOException
  {
    // Read once here, so a change to the flag during this call is not seen until the next call.
    boolean abort = AbstractMibAccess.abortFlag;

    if (file.isDirectory())
    {
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; ++i)
      {
        // Only entries whose name ends with the suffix in strings[5] are loaded; a subdirectory is
        // walked only if its own name has that suffix, through the recursive call.
        if (files[i].getName().endsWith(strings[5]))
        {
          loadMib(files[i], verbose);
        }
        if (abort) break;
      }
      // With the abort flag clear, the directory case ends here; with it set, the loop stops after
      // its first entry and execution continues to the load below.
      if (!abort) return;
    }

    try {
      // Loads the file plus any MIBs it imports from the reference directories, then registers its
      // symbols; an exception thrown by registerMib lands in the generic catch below.
      Mib mib = loader.load(file);
      registerMib(mib);
    }
    catch (MibLoaderException ex)
    {
        StringWriter stringWriterError = new StringWriter();
        PrintWriter printWriterError = new PrintWriter(stringWriterError);
        // The loader's log holds the parse messages, rendered into a string so they can go to the
        // trace and, when verbose, to standard error.
        ex.getLog().printTo(printWriterError);
        printWriterError.flush();
        Trace.logError(strings[7], strings[3] + file.getName() + strings[10] + stringWriterError.getBuffer().toString(), ex);
        if (verbose) System.err.println(strings[8] + file.getName() + strings[12] + stringWriterError.getBuffer().toString());
        // Both catch branches rethrow as IOException carrying only the exception's toString, so
        // callers see one checked type whatever failed.
        throw new IOException(ex.toString());
    }
    catch (Exception ex)
    {
      StringWriter stringWriterError = new StringWriter();
      PrintWriter printWriterError = new PrintWriter(stringWriterError);
      // Failures other than parser errors have no loader log, so only the message text is
      // reported.
      printWriterError.print(ex.getMessage());
      printWriterError.flush();
      Trace.logError(strings[9], strings[11] + file.getName() + strings[6] + stringWriterError.getBuffer().toString(), ex);
      if (verbose) System.err.println(strings[4] + file.getName() + strings[2] + stringWriterError.getBuffer().toString());
      throw new IOException(ex.toString());
    }
  }

  // Builds the numeric OID by following getParent links from leaf to root in two passes: count the
  // levels to size the array, then fill it from the end. For a value 6 whose parent is 3, whose
  // parent is 1, length is 3, then ids[2]=6, ids[1]=3, ids[0]=1, giving 1.3.6 root first.
  private static AsnObjectIdentifier toAsnObjectIdentifier(ObjectIdentifierValue oid)
  {
    boolean abort = AbstractMibAccess.abortFlag;

    int length = 0;
    ObjectIdentifierValue parent = oid;
    while (parent != null)
    {
      ++length;
      parent = parent.getParent();
      if (abort) break;
    }

    int[] ids = new int[length];
    parent = oid;
    while (parent != null)
    {
      ids[--length] = parent.getValue();
      parent = parent.getParent();
      if (abort) break;
    }
    return new AsnObjectIdentifier(ids);
  }

  /**
   * Register all objects of a Mib.
   */
  private static void registerMib(Mib mib) throws Exception
  {
    boolean abort = AbstractMibAccess.abortFlag;

    // Holds OID strings seen in this one Mib only; a repeat inside the same Mib throws, while the
    // same OID from another Mib merges into the existing node below.
    HashSet set = new HashSet(); // check for duplicates.
    for (MibSymbol symbol : (Collection<MibSymbol>)mib.getAllSymbols())
    {
      // Type symbols and other non-value symbols carry no OID and are skipped.
      if (!(symbol instanceof MibValueSymbol))
      {
        if (abort) break;
        continue;
      }
      MibValueSymbol valueSymbol = (MibValueSymbol)symbol;

      // While the abort flag is clear, value symbols whose value is not an OID are traced and
      // skipped.
      if (!(valueSymbol.getValue() instanceof ObjectIdentifierValue))
      {
        Trace.logError(strings[15],
                       strings[21] +
                           valueSymbol.getValue().getClass().getName() + strings[22] +
                           valueSymbol.getValue());
        if (!abort) continue;
      }

      AsnObjectIdentifier asnOid = toAsnObjectIdentifier((ObjectIdentifierValue)valueSymbol.getValue());
      String oid = asnOid.getStringValue();
      // Set.add returns false for an OID already seen, which ends registration of this Mib; nodes
      // registered before the repeat remain.
      if (!set.add(oid))
      {
        Trace.logError(strings[14],
                       strings[17] + oid);
        throw new Exception(strings[16] + oid + strings[19] + valueSymbol.getName() + "");
      }

      MibNode node = MibNode.getOrCreate(asnOid);
      // Measured before addMib, so it is true only when no Mib had claimed this node until now; it
      // decides below whether the object type details are applied.
      boolean newEntry = (node.getMibs().size() == 0);
      // The system property named by strings[20], or an empty string when unset, is handed to
      // addMib along with the Mib name.
      String skipMissingReferences = System.getProperties().getProperty(strings[20], "");
      node.addMib(valueSymbol.getMib().getName(), skipMissingReferences);
      if (valueSymbol.getName() != null && node.getName().equals("" + node.getId()))
      {
        // If the node still has its numerical OID as the name, use the symbol's name instead.
        node.setName(valueSymbol.getName());
      }
      if (!newEntry && !abort) continue; // If an entry with that oid has already been added, do not try to add the underlying object type.

      MibType type = valueSymbol.getType();
      if (type instanceof SnmpObjectType)
      {
        // add an entry
        SnmpObjectType objType = (SnmpObjectType)type;

        // if the access is read-only, read-create or read-write--change
        // getAccess val accordingly
        SnmpAccess access = objType.getAccess();
        // READ_WRITE passes both this test and the next, so such nodes become readable and
        // writable; any other access value sets neither flag, and these flags are only ever set,
        // never cleared.
        if (access == SnmpAccess.READ_ONLY ||
            access == SnmpAccess.READ_CREATE ||
            access == SnmpAccess.READ_WRITE)
          node.setReadable(true);
        // if the access is write-only or read-write--change
        // putAccess val accordingly
        if (access == SnmpAccess.WRITE_ONLY ||
            access == SnmpAccess.READ_WRITE)
          node.setWritable(true);

        // load description
        String description = objType.getDescription();
        if (description != null)
          node.setDescription(description);

        // set compliance level
        SnmpStatus status = objType.getStatus();
        // Maps each SNMP status to a number: OPTIONAL 1, MANDATORY 2, CURRENT 3, DEPRECATED 4,
        // OBSOLETE 5; any other status leaves the node's status unchanged.
        if (status == SnmpStatus.CURRENT)
          node.setStatus(3);
        else if (status == SnmpStatus.DEPRECATED)
          node.setStatus(4);
        else if (status == SnmpStatus.MANDATORY)
          node.setStatus(2);
        else if (status == SnmpStatus.OBSOLETE)
          node.setStatus(5);
        else if (status == SnmpStatus.OPTIONAL)
          node.setStatus(1);

        // load index
        for (Object object : objType.getIndex())
        {
          // Only index entries that are OID values become index links, each to the node for that
          // OID from getOrCreate; other entries are traced and skipped.
          if (object instanceof ObjectIdentifierValue)
          {
            AsnObjectIdentifier asnIndex = toAsnObjectIdentifier((ObjectIdentifierValue)object);
            MibNode child = MibNode.getOrCreate(asnIndex);
            node.addIndex(child);
          }
          else
          {
            Trace.logError(strings[26], strings[23]);
          }
          if (abort) break;
        }

        MibType syntax = objType.getSyntax();

        // remember the name of the referenced syntax type
        if (syntax != null)
        {
          // The name of the referenced type, when there is one, is stored and then used below to
          // refine string type codes.
          MibTypeSymbol typeSymbol = syntax.getReferenceSymbol();
          if (typeSymbol != null) node.setTypeSymbol(typeSymbol.getName());
        }

        // Codes set here: integer 1, real 2, string 3 (refined to 6 through 9 by referenced type
        // name), sequence 4, sequence-of 5, bit set 3, and 255 for anything else.
        if (syntax instanceof IntegerType)
        {
          node.setType(1);
          applyNamedValues(node, ((IntegerType)syntax).getAllSymbols());
          applyConstraint(node, ((IntegerType)syntax).getConstraint());
        }
        else if (syntax instanceof RealType)
        {
          node.setType(2);
        }
        else if (syntax instanceof StringType)
        {
          node.setType(3);
          // The referenced type name is compared case-insensitively with four table entries; the
          // first match replaces code 3, and an unmatched name keeps it. This must run before
          // applyConstraint, because size constraints choose string or byte length checks by
          // whether the code is 6 or 7.
          if (node.getTypeSymbol() != null)
          {
            if (node.getTypeSymbol().equalsIgnoreCase(strings[13]))
            {
              node.setType(7);
            }
            else if (node.getTypeSymbol().equalsIgnoreCase(strings[25]))
            {
              node.setType(6);
            }
            else if (node.getTypeSymbol().equalsIgnoreCase(strings[18]))
            {
              node.setType(8);
            }
            else if (node.getTypeSymbol().equalsIgnoreCase(strings[24]))
            {
                node.setType(9);
            }
          }
          applyConstraint(node, ((StringType)syntax).getConstraint());
        }
        else if (syntax instanceof SequenceType)
        {
          node.setType(4);
        }
        else if (syntax instanceof SequenceOfType)
        {
          node.setType(5);
          applyConstraint(node, ((SequenceOfType)syntax).getConstraint());
        }
        else if (syntax instanceof BitSetType)
        {
          // Bit sets share code 3 with plain strings but also record their named bits.
          node.setType(3);
          applyNamedValues(node, ((BitSetType)syntax).getAllSymbols());
          applyConstraint(node, ((BitSetType)syntax).getConstraint());
        }
        else
        {
          node.setType(255);
        }
      }
      if (abort) break;
    }
  }

  // Turns a Mibble constraint tree into MibNode constraints, recursing through compound
  // constraints so each leaf is added on its own.
  private static void applyConstraint(MibNode node, Constraint constraint)
  {
    boolean abort = AbstractMibAccess.abortFlag;

    if (constraint == null)  return;

    if (constraint instanceof CompoundConstraint)
    {
      CompoundConstraint cc = (CompoundConstraint)constraint;
      for (Constraint con : (ArrayList<Constraint>)cc.getConstraintList())
      {
        applyConstraint(node, con);
        if (abort) break;
      }
    }
    else if (constraint instanceof SizeConstraint)
    {
      // A SIZE constraint lists single sizes and ranges; a single size n becomes the range n..n.
      // Bounds are parsed with Integer.parseInt, so a non-numeric bound throws
      // NumberFormatException, which loadMib reports as an IOException.
      SizeConstraint c = (SizeConstraint)constraint;
      for (Constraint con : (ArrayList<Constraint>)c.getValues())
      {
        if (con instanceof ValueConstraint)
        {
          ValueConstraint vc = (ValueConstraint)con;
          int value = Integer.parseInt(vc.getValue().toString());
          if (node.getType() == 6 || node.getType() == 7)
          {
            node.addConstraint(new StringLengthMibConstraint(value, value));
          }
          else
          {
            node.addConstraint(new ByteArrayLengthMibConstraint(value, value));
          }
        }
        else if (con instanceof ValueRangeConstraint)
        {
          ValueRangeConstraint vrc = (ValueRangeConstraint)con;
          int lo = Integer.parseInt(vrc.getLowerBound().toString());
          int hi = Integer.parseInt(vrc.getUpperBound().toString());
          // Node types 6 and 7 are limited by string length, all others by byte array length.
          if (node.getType() == 6 || node.getType() == 7)
          {
            node.addConstraint(new StringLengthMibConstraint(lo, hi));
          }
          else
          {
            node.addConstraint(new ByteArrayLengthMibConstraint(lo, hi));
          }
        }
        if (abort) break;
      }
    }
    else if (constraint instanceof ValueConstraint)
    {
      ValueConstraint vc = (ValueConstraint)constraint;
      // A single permitted value, such as 5 in INTEGER (5), becomes one IntMibConstraint.
      int value = Integer.parseInt(vc.getValue().toString());
      node.addConstraint(new IntMibConstraint(value));
    }
    else if (constraint instanceof ValueRangeConstraint)
    {
      ValueRangeConstraint vc = (ValueRangeConstraint)constraint;
      // Bounds are parsed as long so values outside int range still parse, then they are clamped:
      // 0..4294967295 yields lo 0 and hi 2147483647. Non-numeric bounds fall back to the int
      // extremes.
      long lowerBound = Integer.MIN_VALUE;
      try
      {
        lowerBound = Long.parseLong(vc.getLowerBound().toString());
      }
      catch (NumberFormatException e)
      {
        // Not a number; keep the lowest integer value.
      }
      long upperBound = Integer.MAX_VALUE;
      try
      {
        upperBound = Long.parseLong(vc.getUpperBound().toString());
      }
      catch (NumberFormatException e)
      {
        // Not a number; keep the highest integer value.
      }
      if (lowerBound < Integer.MIN_VALUE) lowerBound = Integer.MIN_VALUE;
      if (upperBound > Integer.MAX_VALUE) upperBound = Integer.MAX_VALUE;
      int lo = (int)lowerBound;
      int hi = (int)upperBound;
      node.addConstraint(new IntRangeMibConstraint(lo, hi));
    }
    else
    {
      // Constraint kinds other than the four handled above are traced and ignored.
      Trace.logError(strings[0], strings[1]);
    }
  }

  // Adds each named number of an enumerated integer or bit set to the node as name and value text,
  // in array order; a null array adds nothing.
  private static void applyNamedValues(MibNode node, MibValueSymbol[] values)
  {
    boolean abort = AbstractMibAccess.abortFlag;

    if (values == null)  return;

    for (int i = 0; i < values.length; ++i)
    {
      String name = values[i].getName();
      // The value is stored as its toString text, not as a number.
      String value = values[i].getValue().toString();
      node.addNamedValue(name, value);
      if (abort) break;
    }
  }
  
  // XORs the character with 99 only when the input has exactly one character; any other length
  // comes back unchanged. The result feeds charsToString.
  private static char[] stringToChars(String source)
  {
    char[] chars = source.toCharArray();
    if (chars.length == 1)
    {
      chars[0] = (char) (chars[0] ^ (char) 99);
    }
    return chars;
  }
  
  // XORs each character in place with a key chosen by position modulo 5: 53, 14, 111, 41, then 99
  // at position 4. Position 7, for example, gives 7 % 5 = 2 and uses key 111.
  private static String charsToString(char[] chars)
  {
    int length = chars.length;
    for(int i=0;i < length;i++)
    {
      int key = 99;
      int j = i % 5;
      switch (j)
      {
        default:
          key = 99; break;
        case 0:
          key = 53; break;
        case 1:
          key = 14; break;
        case 2:
          key = 111; break;
        case 3:
          key = 41; break;
      }
      chars[i] = (char) (chars[i] ^ (char) key);
    }
    // Interning returns the canonical instance of each text, so equal table entries share one
    // String object.
    return new String(chars).intern();
  }
}
