package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One node of the MIB tree, one per object identifier, under a common root.
 * A node holds what the MIBs that define it say of it: its name, access,
 * description, status, type, constraints, named values and table indexes.
 * Until a MIB names it, a node is named by its id, the last arc of its
 * object identifier.
 * 
 * Types: 1 integer, 2 real, 3 octet string, 4 sequence, 5 sequence of, 6 and
 * 7 text strings, 8 and 9 other octet strings, 255 any other; 0 not known.
 * Status: 1 optional, 2 mandatory, 3 current, 4 deprecated, 5 obsolete.
 */
public class MibNode {

   /**
    * The root has id 0 and no parent. It is also the lock for every change to the children and
    * mibs maps of all nodes.
    */
   private static final MibNode root = new MibNode(null, 0);

   private final MibNode parent;
   private final int id;
   private String name;
   // children by id, in the order of their ids
   private final Map children = new TreeMap();
   // the names of the MIBs that define this node, each with its module
   private final Map mibs = new LinkedHashMap();
   private boolean readable = false;
   private boolean writable = false;
   private String description = null;
   private int status = 0;
   private int type = 0;
   private String typeSymbol = null;
   private String syntax = null;
   private final List constraints = new ArrayList();
   // named values: name to value
   private final Map namedValues = new LinkedHashMap();
   private final List indexes = new ArrayList();

   private MibNode(MibNode parent, int id) {
      this.parent = parent;
      this.id = id;
      this.name = "" + id;
   }

   public static MibNode getRoot() {
      return root;
   }

   /**
    * Returns the node of the given object identifier, creating it and the
    * nodes above it where they are missing.
    */
   public static MibNode getOrCreate(AsnObjectIdentifier oid) {
      // Creation runs under the one lock, so two loaders reaching the same missing arc end up with
      // a single node.
      synchronized (root) {
         MibNode node = root;
         int[] arcs = oid.getOidValue();
         for (int i = 0; i < arcs.length; i++) {
            MibNode child = node.getChild(arcs[i]);
            if (child == null) {
               child = new MibNode(node, arcs[i]);
               // Integer keys keep the TreeMap in numeric order of ids.
               node.children.put(new Integer(arcs[i]), child);
            }
            node = child;
         }
         return node;
      }
   }

   public MibNode getParent() {
      return parent;
   }

   public MibNode getChild(int childId) {
      synchronized (root) {
         return (MibNode) children.get(new Integer(childId));
      }
   }

   /**
    * A copy, so callers can iterate while other threads add children.
    */
   public Collection getChildren() {
      synchronized (root) {
         return new ArrayList(children.values());
      }
   }

   public int getId() {
      return id;
   }

   /**
    * @return the arcs from the root to this node.
    */
   public int[] getOidValue() {
      // The first pass counts the depth and the second fills the arcs from the end. The root adds
      // no arc. For example, node 3 under node 1 under the root gives {1, 3}, and the root gives
      // an empty array.
      int depth = 0;
      for (MibNode node = this; node != root; node = node.parent)
         depth++;
      int[] arcs = new int[depth];
      for (MibNode node = this; node != root; node = node.parent)
         arcs[--depth] = node.id;
      return arcs;
   }

   /**
    * Finds a node below this one by a path of names or ids separated by dots,
    * e.g. <code>sysContact</code> or <code>ifEntry.2</code>.
    * 
    * @return the node, or null if there is none.
    */
   public MibNode findChild(String path) {
      // Each step is matched as text, so the step "02" does not find id 2. Any missing step gives
      // null.
      String[] steps = path.split("\\.");
      MibNode node = this;
      for (int i = 0; i < steps.length && node != null; i++) {
         node = node.childNamed(steps[i]);
      }
      return node;
   }

   // a child by its name or its id
   MibNode childNamed(String step) {
      Iterator it = getChildren().iterator();
      while (it.hasNext()) {
         MibNode child = (MibNode) it.next();
         // Children are tried in id order, so when a name matches more than one child, the lowest
         // id wins. A child whose name was never set matches by either form.
         if (child.name.equals(step) || ("" + child.id).equals(step))
            return child;
      }
      return null;
   }

   /**
    * Finds a named node anywhere below this one, the nearer first.
    * 
    * @return the node, or null if there is none.
    */
   MibNode findDescendant(String nodeName) {
      // The search is breadth-first. Within one depth, the first match in id order is returned.
      List level = new ArrayList(getChildren());
      while (!level.isEmpty()) {
         List next = new ArrayList();
         for (Iterator it = level.iterator(); it.hasNext();) {
            MibNode node = (MibNode) it.next();
            if (node.name.equals(nodeName))
               return node;
            next.addAll(node.getChildren());
         }
         level = next;
      }
      return null;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * Records that the named MIB defines this node.
    */
   public void addMib(String mibName, String moduleName) {
      // Adding the same MIB name again replaces its module but keeps its first position.
      synchronized (root) {
         mibs.put(mibName, moduleName);
      }
      Mib.register(mibName, this);
   }

   /**
    * This is a view of the map, so it shows later addMib calls.
    */
   public Set getMibs() {
      return mibs.keySet();
   }

   public String getModuleName(String mibName) {
      return (String) mibs.get(mibName);
   }

   public boolean isReadable() {
      return readable;
   }

   public void setReadable(boolean readable) {
      this.readable = readable;
   }

   public boolean isWritable() {
      return writable;
   }

   public void setWritable(boolean writable) {
      this.writable = writable;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getStatus() {
      return status;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * @return the name of the type the node's syntax refers to, e.g. DisplayString.
    */
   public String getTypeSymbol() {
      return typeSymbol;
   }

   public void setTypeSymbol(String typeSymbol) {
      this.typeSymbol = typeSymbol;
   }

   public String getSyntax() {
      return syntax;
   }

   public void setSyntax(String syntax) {
      this.syntax = syntax;
   }

   /**
    * The list is live; callers see later additions.
    */
   public List getConstraints() {
      return constraints;
   }

   public void addConstraint(MibConstraint constraint) {
      // Duplicates are judged by the constraint's equals.
      if (!constraints.contains(constraint))
         constraints.add(constraint);
   }

   /**
    * @return the named values: name to value.
    */
   public Map getNamedValues() {
      return namedValues;
   }

   public void addNamedValue(String valueName, Object value) {
      namedValues.put(valueName, value);
   }

   /**
    * @return the nodes that index the rows of this table entry.
    */
   public List getIndexes() {
      return indexes;
   }

   public void addIndex(MibNode index) {
      // Indexes keep the order of addition, and repeats are kept.
      indexes.add(index);
   }
}
