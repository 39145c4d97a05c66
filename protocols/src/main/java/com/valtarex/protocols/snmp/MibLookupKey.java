package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.List;

/**
 * A MIB name resolved against the MIB tree, from a node or from an object
 * identifier. A name is a path of node names or numeric arcs separated by
 * dots, e.g. <code>system.sysContact</code> or <code>1.3.6.1.2.1.1.4</code>;
 * its first name may be any node below the start. An instance index follows
 * in brackets, e.g. <code>sysContact[0]</code>; numeric arcs past the known
 * nodes are an index too. A key without an index names a subtree. Keys sort
 * by their object identifiers.
 */
public class MibLookupKey implements Comparable {

   private final String key;
   // the deepest known node of the name, null if the start is not a known node
   private final MibNode node;
   private final int[] oid;
   private final boolean indexed;

   /**
    * @param from the node the name is relative to.
    * @param mibName the name.
    * @param index an instance index to add to the name, or null.
    * @throws ExceptionUnknownMibName if a name is not found or the name is malformed.
    */
   public MibLookupKey(MibNode from, String mibName, String index) throws ExceptionUnknownMibName {
      // The name is resolved from the node's own object identifier.
      this(from, from.getOidValue(), mibName, index);
   }

   /**
    * @param from the object identifier the name is relative to.
    * @param mibName the name.
    * @param index an instance index to add to the name, or null.
    * @throws ExceptionUnknownMibName if a name is not found or the name is malformed.
    */
   public MibLookupKey(AsnObjectIdentifier from, String mibName, String index) throws ExceptionUnknownMibName {
      // The node may be null when the tree has no node there; then every step must be a numeric
      // arc.
      this(nodeAt(from.getOidValue()), from.getOidValue(), mibName, index);
   }

   private MibLookupKey(MibNode from, int[] base, String mibName, String index) throws ExceptionUnknownMibName {
      // A null name throws here rather than failing at trim.
      if (mibName == null)
         throw new ExceptionUnknownMibName(mibName);
      String name = mibName.trim();
      String bracket = null;
      int open = name.indexOf('[');
      if (open != -1) {
         // The bracket must close the name, so "a[0]x" throws.
         if (!name.endsWith("]"))
            throw new ExceptionUnknownMibName(mibName);
         bracket = name.substring(open + 1, name.length() - 1);
         name = name.substring(0, open);
      }
      // The index argument follows the bracket's arcs: "t[1]" with index "2" gives the index 1.2.
      if (index != null)
         bracket = bracket == null ? index : bracket + "." + index;

      MibNode current = from;
      List arcs = new ArrayList();
      // Starting from the base makes leading numeric steps relative to it.
      for (int i = 0; i < base.length; i++)
         arcs.add(new Integer(base[i]));
      List indexArcs = new ArrayList();
      // The -1 keeps empty steps, so a doubled or trailing dot reaches the checks below instead of
      // being dropped; an empty name leaves the key at its start.
      String[] steps = name.length() == 0 ? new String[0] : name.split("\\.", -1);
      for (int i = 0; i < steps.length; i++) {
         MibNode next = null;
         // Once an index arc is seen, every later step is index as well.
         if (current != null && indexArcs.isEmpty()) {
            next = current.childNamed(steps[i]);
            // Only the first step is searched through the whole subtree, and only if it is not
            // numeric.
            if (next == null && i == 0 && !isArc(steps[i]))
               next = current.findDescendant(steps[i]);
         }
         if (next != null) {
            current = next;
            // A found node supplies its whole identifier, replacing the arcs so far.
            arcs.clear();
            int[] nodeArcs = next.getOidValue();
            for (int j = 0; j < nodeArcs.length; j++)
               arcs.add(new Integer(nodeArcs[j]));
         }
         else if (isArc(steps[i]))
            indexArcs.add(new Integer((int) Long.parseLong(steps[i])));
         else
            throw new ExceptionUnknownMibName(mibName);
      }
      if (bracket != null) {
         String[] parts = bracket.split("\\.", -1);
         for (int i = 0; i < parts.length; i++) {
            if (!isArc(parts[i]))
               throw new ExceptionUnknownMibName(mibName);
            indexArcs.add(new Integer((int) Long.parseLong(parts[i])));
         }
      }
      // The index arcs always follow the arcs of the deepest node.
      arcs.addAll(indexArcs);

      // The name is kept as given, with the index argument appended in brackets.
      this.key = index == null ? mibName : mibName + "[" + index + "]";
      this.node = current;
      this.indexed = !indexArcs.isEmpty();
      this.oid = new int[arcs.size()];
      for (int i = 0; i < oid.length; i++)
         oid[i] = ((Integer) arcs.get(i)).intValue();
   }

   private static boolean isArc(String text) {
      // Ten digits cover the 32-bit range; anything above 4294967295 is not an arc.
      if (text.length() == 0 || text.length() > 10)
         return false;
      for (int i = 0; i < text.length(); i++)
         if (!Character.isDigit(text.charAt(i)))
            return false;
      return Long.parseLong(text) <= 0xFFFFFFFFL;
   }

   // the node of an object identifier, null if the tree has none
   private static MibNode nodeAt(int[] arcs) {
      // An empty identifier gives the root; any unknown arc gives null.
      MibNode node = MibNode.getRoot();
      for (int i = 0; i < arcs.length && node != null; i++)
         node = node.getChild(arcs[i]);
      return node;
   }

   public static AsnObjectIdentifier identifierOf(MibLookupKey key) {
      // A clone, so a caller cannot change the key's identifier.
      return new AsnObjectIdentifier(key.oid.clone());
   }

   public static MibNode nodeOf(MibLookupKey key) {
      return key.node;
   }

   /**
    * @return the name the key was made from.
    */
   public static String keyOf(MibLookupKey key) {
      return key.key;
   }

   /**
    * @return true if the key has no instance index: it names a subtree to walk.
    */
   public static boolean isSubtree(MibLookupKey key) {
      return !key.indexed;
   }

   /**
    * Names an object identifier relative to a subtree key: the names of the
    * known nodes below the key, separated by dots, then the rest of the arcs
    * as an index in brackets, e.g. <code>sysContact[0]</code> below
    * <code>system</code>, or <code>[0]</code> below <code>sysContact</code>.
    * 
    * @return the name, or null if the identifier is not below the key.
    */
   public static String suffixOf(MibLookupKey key, AsnObjectIdentifier oid) {
      int[] arcs = oid.getOidValue();
      // The identifier must be strictly longer than the key; the key's own identifier gives null.
      if (arcs == null || arcs.length <= key.oid.length)
         return null;
      for (int i = 0; i < key.oid.length; i++)
         if (arcs[i] != key.oid[i])
            return null;
      StringBuffer suffix = new StringBuffer();
      // An indexed key has no named nodes below it, so all remaining arcs go into the brackets.
      MibNode node = key.indexed ? null : key.node;
      int i = key.oid.length;
      for (; i < arcs.length && node != null; i++) {
         node = node.getChild(arcs[i]);
         if (node == null)
            break;
         if (suffix.length() > 0)
            suffix.append('.');
         suffix.append(node.getName());
      }
      // Arcs past the last known node become the index.
      if (i < arcs.length)
         suffix.append('[').append(AsnObjectIdentifier.dotted(arcs, i)).append(']');
      return suffix.toString();
   }

   public int compareTo(Object other) {
      int[] otherOid = ((MibLookupKey) other).oid;
      for (int i = 0; i < oid.length && i < otherOid.length; i++) {
         if (oid[i] != otherOid[i])
            return Long.compare(oid[i] & 0xFFFFFFFFL, otherOid[i] & 0xFFFFFFFFL);
      }
      return oid.length - otherOid.length;
   }
}
