package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The MIBs loaded into the MIB tree, each with the nodes it defines.
 */
public class Mib {

   // MIB name to the list of its nodes, in the order they were defined
   private static final Map mibs = new TreeMap();

   private Mib() {
   }

   /**
    * Duplicates are judged by equals on the nodes; the TreeMap keeps MIB names sorted.
    */
   static void register(String mibName, MibNode node) {
      // All access to the registry locks this map.
      synchronized (mibs) {
         List nodes = (List) mibs.get(mibName);
         if (nodes == null) {
            nodes = new ArrayList();
            mibs.put(mibName, nodes);
         }
         if (!nodes.contains(node))
            nodes.add(node);
      }
   }

   /**
    * @return the loaded MIBs: MIB name to the list of its nodes.
    */
   public static Map getAllMibs() {
      synchronized (mibs) {
         // Only the map is copied; the lists inside are the registry's own.
         return new TreeMap(mibs);
      }
   }

   /**
    * @return the nodes of the named MIB, an empty list if it is not loaded.
    */
   public static List getNodes(String mibName) {
      synchronized (mibs) {
         List nodes = (List) mibs.get(mibName);
         return nodes == null ? new ArrayList() : new ArrayList(nodes);
      }
   }

   /**
    * Logs each loaded MIB with its number of nodes; prints them too if verbose.
    */
   public static void dumpLoadedMibs(boolean verbose) {
      // Iterates a snapshot, so the lock is not held while logging or printing.
      Iterator it = getAllMibs().entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry entry = (Map.Entry) it.next();
         String line = entry.getKey() + ": " + ((List) entry.getValue()).size() + " nodes";
         Trace.logInfo("Mib", line);
         if (verbose)
            System.out.println(line);
      }
   }
}
