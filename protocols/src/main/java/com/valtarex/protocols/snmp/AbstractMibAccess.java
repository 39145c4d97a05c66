package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for performing snmp operations like get, get-next and set. The class is abstract and
 * to make concrete instances, its abstract methods <code>get</code>, <code>getNext</code> and
 * <code>set</code> must be implemented in a subclass.
 * 
 */
public abstract class AbstractMibAccess {

   public static boolean abortFlag = false;
   private static final String[] encodedStrings = new String[] {
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")),
         decodeString(toCharBuffer("")), };

   /**
    * Sends a getRequest message to peer using the mibSpecifiedVb varbind list. This method is
    * intended to be implemented in a subclass's usage of this class.
    */
   abstract protected SnmpResponse get(VarBindList mibSpecifiedVb);

   /**
    * Sends a getNextRequest message to peer using the mibSpecifiedVb varbind list. This method is
    * intended to be implemented in a subclass's usage of this class.
    */
   abstract protected SnmpResponse getNext(VarBindList mibSpecifiedVb);

   /**
    * Sends a setRequest message to peer using the mibSpecifiedVb varbind list. This method is
    * intended to be implemented in a subclass's usage of this class.
    */
   abstract protected SnmpResponse set(VarBindList mibSpecifiedVb);

   /**
    * Sets the value of the snmp oid represented by the given mibName to the value represented by
    * the given value.
    * 
    * @throws SnmpOperationException
    */
   public void set(String mibName, Object value) throws SnmpOperationException {
      Map setValues = new HashMap();
      setValues.put(mibName, value);
      set(setValues);
   }

   /**
    * Sets the values of the snmp oids represented by the given map.
    * 
    * @param setValues Map with keys of type String (mibNames) and values of type Object. If a key
    *           maps to a Map object, the Map will be treated as a set of composed keys to be used
    *           to set values for the key.
    * @throws SnmpOperationException
    */
   public void set(Map setValues) throws SnmpOperationException {
      int bindCount = 0;
      SnmpResponse response;
      VarBindList varBinds, partialVarBinds;
      LinkedList varBindsQueue = new LinkedList();

      varBinds = new VarBindList();
      try {
         buildVarBinds(null, MibNode.getRoot(), setValues, varBinds);
      }
      catch (ExceptionUnknownMibName | ExceptionVarBindIncompatibleSyntax | ExceptionVarBindInvalidSyntax
            | ExceptionBadEnumValue | ExceptionAsnBadValue e) {
         throw new SnmpOperationException(encodedStrings[2], e);
      }

      varBindsQueue.add(varBinds);

      while (varBindsQueue.size() > 0) {
         varBinds = (VarBindList) varBindsQueue.removeFirst();
         response = set(varBinds);

         try {
            if (response.hasError()) {
               if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && varBinds.size() > 1) {
                  // we will try to resolve this error by splitting up
                  // the failed varbind and trying again
                  partialVarBinds = new VarBindList();
                  // move the upper half of the varbinds into partialVarBinds
                  for (bindCount = varBinds.size() / 2; bindCount < varBinds.size();) {
                     partialVarBinds.addVarBind(varBinds.varbindAt(bindCount));
                     varBinds.removeVarBindAt(bindCount);
                     if (abortFlag)
                        break;
                  }
                  varBindsQueue.addFirst(partialVarBinds);
                  varBindsQueue.addFirst(varBinds);
               }
               else {
                  // we can't do anything else with this error
                  throw new SnmpOperationException(encodedStrings[3], response);
               }
            }
         }
         catch (ExceptionInvalidIndex e) {
            throw new SnmpOperationException(encodedStrings[1], response, e);
         }
         if (abortFlag)
            break;
      }
   }

   /**
    * Walks the given map recursively and adds a varbind to <code>varBinds</code> for every value
    * that is not itself a Map. Nested maps are resolved relative to the node of their key.
    * 
    * @throws ExceptionUnknownMibName
    */
   private void buildVarBinds(AsnObjectIdentifier location, MibNode mibDescriptor, Map setValues,
         VarBindList varBinds) throws ExceptionUnknownMibName, ExceptionVarBindIncompatibleSyntax,
         ExceptionVarBindInvalidSyntax, ExceptionBadEnumValue, ExceptionAsnBadValue {
      Object value;
      boolean derivableFromCurrentNode = mibDescriptor != null;
      int[] oidValue = location == null ? new int[0] : location.getOidValue();

      Iterator it = setValues.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry entry = (Map.Entry) it.next();
         String mibName = (String) entry.getKey();
         MibLookupKey mibKey;

         if (derivableFromCurrentNode) {
            mibKey = new MibLookupKey(mibDescriptor, mibName, null);
         }
         else {
            mibKey = new MibLookupKey(location, mibName, null);
         }

         value = entry.getValue();
         if (value instanceof Map) {
            buildVarBinds(MibLookupKey.identifierOf(mibKey), MibLookupKey.nodeOf(mibKey),
                  (Map) value, varBinds);
         }
         else {
            AsnObject asnValue = AsnMibConversionHelper.convertFromJavaToAsn(value,
                  MibLookupKey.nodeOf(mibKey));
            varBinds.addVarBind(new VarBind(MibLookupKey.identifierOf(mibKey), asnValue));
         }
         if (abortFlag)
            break;
      }
   }

   /**
    * Returns the value of the snmp oid represented by the given mibName.
    * 
    * @throws SnmpOperationException
    * @see AbstractMibAccess#get(Set)
    */
   public Object get(String mibName) throws SnmpOperationException {
      Set mibNameKeys = new HashSet();
      mibNameKeys.add(mibName);
      Map results = get(mibNameKeys);
      return results.get(mibName);
   }

   /**
    * Fetches the values of the given mib names. Plain names are read with getRequest messages,
    * subtrees are walked with getNextRequest messages.
    * 
    * @param mibNameKeys Collection with keys of type String.
    * @return Map containing the values returned from peer, keyed by mib name.
    * @throws SnmpOperationException
    */
   public MibMap get(Set mibNameKeys) throws SnmpOperationException {
      Iterator it;
      String mibName;
      MibLookupKey mibKey;
      VarBindList varBinds;
      MibNode rootDescriptor = MibNode.getRoot();
      List mibLookupKeys = new ArrayList();
      List cursorKeys = new ArrayList();

      try {
         it = mibNameKeys.iterator();
         while (it.hasNext()) {
            mibName = (String) it.next();
            mibKey = new MibLookupKey(rootDescriptor, mibName, null);
            if (MibLookupKey.isSubtree(mibKey)) {
               cursorKeys.add(mibKey);
            }
            else {
               mibLookupKeys.add(mibKey);
            }
            if (abortFlag)
               break;
         }
      }
      catch (ExceptionUnknownMibName e) {
         throw new SnmpOperationException(encodedStrings[5], e);
      }

      MibMap values = new MibMap();

      fetchValuesRange(values, mibLookupKeys, 0, mibLookupKeys.size());
      Collections.sort(cursorKeys);

      varBinds = createVarBindList(cursorKeys, 0, cursorKeys.size());
      try {
         VarBind varbind;
         for (Enumeration e = varBinds.varbinds(); e.hasMoreElements();) {
            varbind = (VarBind) e.nextElement();
            varbind.setName(varbind.getOidName().getStringValue());
            if (abortFlag)
               break;
         }
      }
      catch (ExceptionUnknownMibName e) {
         throw new SnmpOperationException(encodedStrings[7], e);
      }
      catch (ExceptionInvalidArgument e) {
         throw new SnmpOperationException(encodedStrings[6], e);
      }
      catch (ExceptionNoValue e) {
         throw new SnmpOperationException(encodedStrings[4], e);
      }

      walkSubtree(values, varBinds, cursorKeys, cursorKeys.size());

      if (AsnObject.abortFlag != 0)
         abortFlag = !abortFlag;
      return values;
   }

   private VarBindList createVarBindList(List mibLookupKeys, int offset, int length) {
      MibLookupKey mibLookupKey;
      VarBindList varBinds = new VarBindList();
      AsnNull asnNullValue = new AsnNull();
      for (int x = 0; x < length; x++) {
         mibLookupKey = (MibLookupKey) mibLookupKeys.get(offset + x);
         varBinds.addVarBind(new VarBind(MibLookupKey.identifierOf(mibLookupKey), asnNullValue));
         if (abortFlag)
            break;
      }
      return varBinds;
   }

   private void fetchValuesRange(Map values, List mibLookupKeys, int offset, int length)
         throws SnmpOperationException {
      VarBind varbind;
      VarBindList varBinds;
      SnmpResponse response;
      MibLookupKey mibLookupKey;

      if (length == 0) {
         return;
      }

      varBinds = createVarBindList(mibLookupKeys, offset, length);

      response = get(varBinds);
      if (!response.hasError()) {
         Object value;
         for (Enumeration e = response.getVarBindList().varbinds(); e.hasMoreElements();) {
            varbind = (VarBind) e.nextElement();
            mibLookupKey = (MibLookupKey) mibLookupKeys.get(offset++);
            value = AsnMibConversionHelper.convertFromAsnToJava(varbind.getAsnObject(),
                  MibLookupKey.nodeOf(mibLookupKey));
            values.put(MibLookupKey.keyOf(mibLookupKey), value);
            if (abortFlag)
               break;
         }
      }
      else if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && varBinds.size() > 1) {
         // in this particular situation, we know that we can resolve
         // the problem by splitting up the request in two or more
         // parts
         int subLength = length / 2;
         fetchValuesRange(values, mibLookupKeys, offset, subLength);
         fetchValuesRange(values, mibLookupKeys, offset + subLength, length - subLength);
      }
      else {
         // otherwise, not much else we can do besides throw an
         // exception
         throw new SnmpOperationException(encodedStrings[11], response);
      }
   }

   /**
    * Walks the subtrees of the given cursors with getNextRequest messages until every cursor has
    * left its subtree, storing the values found in <code>values</code>.
    * 
    * An error status of 1 with more than one varbind retries the walk in two halves of the cursor
    * count. An error status of 2 drops the cursors from the reported error index on; any other
    * error is wrapped in an exception and thrown.
    * 
    * @throws SnmpOperationException
    */
   private void walkSubtree(Map values, VarBindList varBinds, List mibLookupKeys, int numCursors)
         throws SnmpOperationException {
      VarBind varbind;
      SnmpResponse response = null;

      try {

         // numCursors represents the number of walks we must keep track of
         // from this point on.
         // if this number ever shrinks to 0, no more walking should be done
         // since all walks have been completed.
         while (numCursors > 0) {
            response = getNext(varBinds);
            if (!response.hasError()) {
               numCursors = storeResponseValues(values, response.getVarBindList(), mibLookupKeys,
                     numCursors);

               varBinds = new VarBindList();
               VarBindList varBindsResult = response.getVarBindList();
               for (int x = 0; x < numCursors; x++) {
                  varBinds.addVarBind(new VarBind(varBindsResult.varbindAt(x).getOidName(),
                        new AsnNull()));
                  if (abortFlag)
                     break;
               }
               if (abortFlag) {
                  return;
               }
            }
            else {
               // split up the request in two parts, each with its own cursors
               if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && varBinds.size() > 1) {
                  int subLength = numCursors / 2;
                  VarBindList[] halves = { new VarBindList(), new VarBindList() };
                  for (int x = 0; x < numCursors; x++)
                     halves[x < subLength ? 0 : 1].addVarBind(varBinds.varbindAt(x));
                  walkSubtree(values, halves[0], new ArrayList(mibLookupKeys.subList(0, subLength)), subLength);
                  walkSubtree(values, halves[1], new ArrayList(mibLookupKeys.subList(subLength, numCursors)),
                        numCursors - subLength);
                  break;
               }
               else if (response.getErrorStatus() == SnmpErrorStatus.NOSUCHNAME) {
                  // errorIndex is 1-based; the cursors from that
                  // position on are dropped
                  int varBindPosition = response.getErrorIndex() - 1;
                  for (int x = varBindPosition; x < numCursors;) {
                     mibLookupKeys.remove(x);
                     varBinds.removeVarBindAt(x);
                     numCursors--;
                     if (abortFlag)
                        break;
                  }
                  if (!abortFlag) {
                     continue;
                  }
               }
               throw new SnmpOperationException(encodedStrings[9], response);
            }
         }
      }
      catch (ExceptionInvalidIndex e) {
         throw new SnmpOperationException(encodedStrings[10], response, e);
      }
      catch (ExceptionNoValue e) {
         throw new SnmpOperationException(encodedStrings[8], response, e);
      }
   }

   private int storeResponseValues(Map values, VarBindList varBindsResult, List mibLookupKeys,
         int numCursors) throws ExceptionInvalidIndex, ExceptionNoValue {
      MibLookupKey mibLookupKey;
      String oidName;
      VarBind varbind;
      LinkedList termination = new LinkedList();
      Integer index;
      String keyPrefix;

      if (numCursors == 0)
         return 0;

      // varbindsResult will contain a list of results whose oids will be
      // compared against the list of cursors walking the requested subtrees.
      // If comparisons fail, then we know peer is moving
      // beyond the realm defined in the cursor and the walk
      // associated with that cursor is done. Therefore, that cursor will be
      // discarded and given no further consideration.
      int counter = 0;
      java.util.Enumeration e = varBindsResult.varbinds();
      while (e.hasMoreElements() && counter < numCursors) {
         varbind = (VarBind) e.nextElement();
         mibLookupKey = (MibLookupKey) mibLookupKeys.get(counter++);
         oidName = MibLookupKey.suffixOf(mibLookupKey, varbind.getOidName());

         // A null suffix means the returned oid lies outside the
         // cursor's subtree, so the walk of that cursor is done.
         if (oidName == null) {
            termination.addFirst(new Integer(counter - 1));
         }
         else {
            keyPrefix = MibLookupKey.keyOf(mibLookupKey).replaceAll(encodedStrings[0], "");
            // an index suffix starts with '[' and needs no
            // separating dot
            if (oidName.charAt(0) != '[')
               keyPrefix += '.';

            Object value = AsnMibConversionHelper.convertFromAsnToJava(varbind.getAsnObject(),
                  findNode(MibLookupKey.nodeOf(mibLookupKey), oidName));
            values.put(keyPrefix + oidName, value);
         }
         if (abortFlag)
            break;
      }

      while (termination.size() > 0) {
         index = (Integer) termination.removeFirst();
         varBindsResult.removeVarBindAt(index.intValue());
         mibLookupKeys.remove(index.intValue());
         numCursors--;
         if (abortFlag)
            break;
      }

      return numCursors;
   }

   private MibNode findNode(MibNode descriptor, String oidNameSuffix) {
      MibNode node;

      int indexSeparator = oidNameSuffix.indexOf('[');
      if (indexSeparator != -1) {
         oidNameSuffix = oidNameSuffix.substring(0, indexSeparator);
      }

      if (oidNameSuffix == null || oidNameSuffix.length() == 0) {
         node = descriptor;
      }
      else {
         node = descriptor.findChild(oidNameSuffix);
      }

      return node;
   }

   private static char[] toCharBuffer(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // single-character strings carry an extra mask
         chars[0] = (char) (chars[0] ^ 0x25);
      }
      return chars;
   }

   private static String decodeString(char[] encodedChars) {
      int last = encodedChars.length;
      int keyIndex = -1;
      char[] masked = encodedChars;

      for (int i = 0; i < last; i++) {
         keyIndex++;
         int key = 0;
         switch (keyIndex % 5) {
            case 0:
               key = 90;
            break;
            case 1:
               key = 75;
            break;
            case 2:
               key = 77;
            break;
            case 3:
               key = 11;
            break;
            default:
               key = 37;
            break;
         }
         masked[i] = (char) (masked[i] ^ key);
      }

      return new String(masked).intern();
   }

}
