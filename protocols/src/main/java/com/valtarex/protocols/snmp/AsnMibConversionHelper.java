package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts Java values to the ASN.1 objects of MIB nodes and back, by the
 * node's type, named values and constraints.
 * 
 * To ASN.1: an integer node takes a Number, its text, or the name of one of
 * its named values; a string node takes a String or bytes. The type a node's
 * syntax refers to picks the SNMP application type (TimeTicks, Counter32,
 * Gauge32, Unsigned32, Counter64, IpAddress, Opaque). A node of no known type
 * takes the kind of the value: Number, String, bytes or int[] arcs. An ASN.1
 * object passes as it is.
 */
public class AsnMibConversionHelper {

   /**
    * Parallel to applicationTags: the name at index i maps to the tag at index i, so both arrays
    * must keep the same length and order. Gauge32 and Unsigned32 share one tag.
    */
   private static final String[] applicationTypes = { "TimeTicks", "Counter32", "Gauge32", "Unsigned32",
         "Counter64", "IpAddress", "Opaque" };
   private static final int[] applicationTags = { AsnInteger32.TIMETICKS, AsnInteger32.COUNTER32,
         AsnInteger32.GAUGE32, AsnInteger32.GAUGE32, AsnInteger32.COUNTER64, AsnOctetString.IP_ADDRESS,
         AsnOctetString.OPAQUE };

   private AsnMibConversionHelper() {
   }

   /**
    * @throws ExceptionVarBindIncompatibleSyntax if the value's kind does not fit the node's type.
    * @throws ExceptionVarBindInvalidSyntax if the value's text is not a value of the node's type.
    * @throws ExceptionBadEnumValue if the value is none of the node's named values.
    * @throws ExceptionAsnBadValue if the value breaks the node's constraints.
    */
   public static AsnObject convertFromJavaToAsn(Object value, MibNode node) throws ExceptionVarBindIncompatibleSyntax,
         ExceptionVarBindInvalidSyntax, ExceptionBadEnumValue, ExceptionAsnBadValue {
      // An ASN.1 object skips every type and constraint check.
      if (value instanceof AsnObject)
         return (AsnObject) value;
      int type = node == null ? 0 : node.getType();
      int tag = applicationTag(node);
      // Type 1, or a Number for a node of type 0, becomes an integer.
      if (type == 1 || (type == 0 && value instanceof Number)) {
         long number = toNumber(value, node, type);
         // Constraints see the full long, before any cast below.
         checkConstraints(node, new Long(number));
         // With no application tag the number is cast to int, which keeps only its low 32 bits.
         return tag == 0 ? new AsnInteger32((int) number) : new AsnInteger32(tag, number);
      }
      // Types 3 and 6 to 9, or a String or bytes for a node of type 0, become an octet string.
      if (type == 3 || (type >= 6 && type <= 9) || (type == 0 && (value instanceof String || value instanceof byte[]))) {
         byte[] bytes;
         if (value instanceof byte[])
            bytes = (byte[]) value;
         else if (!(value instanceof String))
            throw new ExceptionVarBindIncompatibleSyntax(type);
         else if (tag == AsnOctetString.IP_ADDRESS)
            bytes = toAddress((String) value, type);
         else {
            // Text length constraints apply to the String. Byte length constraints apply to the
            // bytes below, whose count follows the platform charset and can exceed the character
            // count.
            checkConstraints(node, value);
            bytes = ((String) value).getBytes();
         }
         // For an IpAddress the text is never length-checked; only its four bytes are.
         checkConstraints(node, bytes);
         return new AsnOctetString(tag == 0 ? AsnOctetString.OCTET_STRING : tag, bytes);
      }
      if (type == 0 && value instanceof int[])
         return new AsnObjectIdentifier((int[]) value);
      throw new ExceptionVarBindIncompatibleSyntax(type);
   }

   /**
    * @return an Integer for an INTEGER (the name of the node's named value
    *         where it has one), a Long for the unsigned types, the text of a
    *         string, the dotted numbers of an IpAddress or object identifier,
    *         null for NULL.
    */
   public static Object convertFromAsnToJava(AsnObject asn, MibNode node) {
      if (asn instanceof AsnInteger32) {
         AsnInteger32 integer = (AsnInteger32) asn;
         if (asn.getTag() != AsnInteger32.INTEGER)
            return new Long(integer.getLongValue());
         Integer number = new Integer(integer.getIntegerValue());
         if (node != null) {
            Iterator it = node.getNamedValues().entrySet().iterator();
            while (it.hasNext()) {
               Map.Entry entry = (Map.Entry) it.next();
               // Named values are matched by their text, so a stored 3 or "3" both match integer
               // 3, and the name is returned.
               if (number.toString().equals(entry.getValue().toString()))
                  return entry.getKey();
            }
         }
         return number;
      }
      if (asn instanceof AsnNull)
         return null;
      try {
         return asn.getStringValue();
      }
      catch (ExceptionNoValue e) {
         return null;
      }
   }

   // the tag of the SNMP application type the node's syntax refers to, 0 for none
   private static int applicationTag(MibNode node) {
      if (node == null || node.getTypeSymbol() == null)
         return 0;
      for (int i = 0; i < applicationTypes.length; i++)
         if (applicationTypes[i].equals(node.getTypeSymbol()))
            return applicationTags[i];
      return 0;
   }

   private static long toNumber(Object value, MibNode node, int type)
         throws ExceptionVarBindIncompatibleSyntax, ExceptionVarBindInvalidSyntax, ExceptionBadEnumValue {
      Map namedValues = node == null ? null : node.getNamedValues();
      boolean named = namedValues != null && !namedValues.isEmpty();
      long number;
      if (value instanceof Number)
         number = ((Number) value).longValue();
      else if (!(value instanceof String))
         throw new ExceptionVarBindIncompatibleSyntax(type);
      else if (named && namedValues.containsKey(value))
         return Long.parseLong(namedValues.get(value).toString());
      else {
         try {
            number = Long.parseLong(((String) value).trim());
         }
         catch (NumberFormatException e) {
            if (named)
               throw new ExceptionBadEnumValue((String) value);
            throw new ExceptionVarBindInvalidSyntax(type);
         }
      }
      // A number, or parsed text, must appear among the named values by its decimal text, e.g.
      // "3".
      if (named && !namedValues.containsValue("" + number))
         throw new ExceptionBadEnumValue("" + number);
      return number;
   }

   private static byte[] toAddress(String text, int type) throws ExceptionVarBindInvalidSyntax {
      // Only four dot-separated groups of one to three digits pass, so a host name never reaches
      // the lookup.
      if (!text.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
         throw new ExceptionVarBindInvalidSyntax(type);
      try {
         return InetAddress.getByName(text).getAddress();
      }
      catch (UnknownHostException e) {
         throw new ExceptionVarBindInvalidSyntax(type);
      }
   }

   // a value must keep at least one of the node's constraints of its kind
   private static void checkConstraints(MibNode node, Object value) throws ExceptionAsnBadValue {
      if (node == null)
         return;
      List constraints = node.getConstraints();
      boolean checked = false;
      // A value also passes when no constraint applies to it. With ranges 0-10 and 20-30, 25
      // passes and 15 throws.
      for (int i = 0; i < constraints.size(); i++) {
         MibConstraint constraint = (MibConstraint) constraints.get(i);
         if (!appliesTo(constraint, value))
            continue;
         if (constraint.isValid(value))
            return;
         checked = true;
      }
      if (checked)
         throw new ExceptionAsnBadValue();
   }

   private static boolean appliesTo(MibConstraint constraint, Object value) {
      if (constraint instanceof StringLengthMibConstraint)
         return value instanceof String;
      if (constraint instanceof ByteArrayLengthMibConstraint)
         return value instanceof byte[];
      // Every other constraint applies only to Numbers.
      return value instanceof Number;
   }
}
