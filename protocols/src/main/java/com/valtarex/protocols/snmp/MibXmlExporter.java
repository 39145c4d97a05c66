/*
 * Turns the nodes of one MIB into an indented XML document. export keeps the MIB's node list as a
 * set for membership tests. It opens one object element for each node whose parent lies outside
 * the MIB. writeNode then writes that node and, recursively, each child that belongs to the same
 * MIB, so nested nodes are reached through their parents rather than from the outer loop. All
 * whitespace is written by hand as character data, two more spaces for each level.
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the nodes of a loaded MIB as XML, nested as MibXmlLoader reads them:
 * an <code>object</code> element (the MIB's name, the object identifier its
 * nodes hang from, and the module) around <code>node</code> elements, one per
 * arc, each with its offset (the arc), name, type, access, status, syntax and
 * type symbol, and its description, constraints (<code>int</code>,
 * <code>range</code>, <code>size</code>), table indexes and named values.
 * Types and status are written as their numbers (see MibNode).
 */
public class MibXmlExporter {

   /**
    * Off by default, so descriptions are left out unless a caller turns them on before export.
    */
   private boolean exportDescriptions = false;

   public void setExportDescriptions(boolean exportDescriptions) {
      this.exportDescriptions = exportDescriptions;
   }

   public void export(String mibName, OutputStream stream) throws IOException {
      List nodes = Mib.getNodes(mibName);
      // Both the outer loop and writeNode use this set to tell nodes of this MIB from nodes of
      // others that share the tree.
      Set members = new HashSet(nodes);
      try {
         XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
         xml.writeStartDocument("UTF-8", "1.0");
         xml.writeCharacters("\n");
         // The mib element wraps every object element; for an empty node list it is written with
         // only its name.
         xml.writeStartElement("mib");
         xml.writeAttribute("name", mibName);
         for (Iterator it = nodes.iterator(); it.hasNext();) {
            MibNode node = (MibNode) it.next();
            // A node whose parent is also in this MIB is skipped here, since writeNode reaches it
            // from that parent's children.
            if (members.contains(node.getParent()))
               continue;
            xml.writeCharacters("\n  ");
            xml.writeStartElement("object");
            xml.writeAttribute("name", mibName);
            // The object's oid is the parent's identifier, the point outside the MIB that the top
            // node hangs from.
            xml.writeAttribute("oid", AsnObjectIdentifier.dotted(node.getParent().getOidValue(), 0));
            String module = node.getModuleName(mibName);
            // A missing module name becomes an empty attribute rather than a missing one.
            xml.writeAttribute("module", module == null ? "" : module);
            writeNode(xml, node, members, "\n    ");
            xml.writeCharacters("\n  ");
            xml.writeEndElement();
         }
         xml.writeCharacters("\n");
         xml.writeEndElement();
         xml.writeEndDocument();
         xml.writeCharacters("\n");
         // Closing the writer ends its output; the stream itself is only flushed below and is left
         // to the caller.
         xml.close();
      }
      catch (XMLStreamException e) {
         // Stream writer failures reach the caller as an IOException carrying their message text.
         throw new IOException(e.toString());
      }
      stream.flush();
   }

   private void writeNode(XMLStreamWriter xml, MibNode node, Set members, String indent) throws XMLStreamException {
      xml.writeCharacters(indent);
      xml.writeStartElement("node");
      xml.writeAttribute("offset", "" + node.getId());
      xml.writeAttribute("name", node.getName());
      xml.writeAttribute("type", "" + node.getType());
      // access is read, write or read-write, and is absent when the node is neither readable nor
      // writable; a readable and writable node gives read + - + write, that is read-write.
      if (node.isReadable() || node.isWritable())
         xml.writeAttribute("access", (node.isReadable() ? "read" : "") + (node.isReadable() && node.isWritable()
               ? "-" : "") + (node.isWritable() ? "write" : ""));
      xml.writeAttribute("status", "" + node.getStatus());
      if (node.getSyntax() != null)
         xml.writeAttribute("syntax", node.getSyntax());
      if (node.getTypeSymbol() != null)
         xml.writeAttribute("symbol", node.getTypeSymbol());
      String inner = indent + "  ";
      if (exportDescriptions && node.getDescription() != null) {
         xml.writeCharacters(inner);
         xml.writeStartElement("description");
         xml.writeCharacters(node.getDescription());
         xml.writeEndElement();
      }
      for (Iterator it = node.getConstraints().iterator(); it.hasNext();) {
         Object constraint = it.next();
         xml.writeCharacters(inner);
         // String and byte array length constraints both become size elements; a constraint of any
         // other kind writes only the indent.
         if (constraint instanceof IntMibConstraint) {
            xml.writeEmptyElement("int");
            xml.writeAttribute("min", "" + ((IntMibConstraint) constraint).getValue());
         }
         else if (constraint instanceof IntRangeMibConstraint) {
            xml.writeEmptyElement("range");
            xml.writeAttribute("min", "" + ((IntRangeMibConstraint) constraint).getLow());
            xml.writeAttribute("max", "" + ((IntRangeMibConstraint) constraint).getHigh());
         }
         else if (constraint instanceof StringLengthMibConstraint) {
            xml.writeEmptyElement("size");
            xml.writeAttribute("min", "" + ((StringLengthMibConstraint) constraint).getLow());
            xml.writeAttribute("max", "" + ((StringLengthMibConstraint) constraint).getHigh());
         }
         else if (constraint instanceof ByteArrayLengthMibConstraint) {
            xml.writeEmptyElement("size");
            xml.writeAttribute("min", "" + ((ByteArrayLengthMibConstraint) constraint).getLow());
            xml.writeAttribute("max", "" + ((ByteArrayLengthMibConstraint) constraint).getHigh());
         }
      }
      for (Iterator it = node.getIndexes().iterator(); it.hasNext();) {
         xml.writeCharacters(inner);
         xml.writeEmptyElement("index");
         xml.writeAttribute("oid", AsnObjectIdentifier.dotted(((MibNode) it.next()).getOidValue(), 0));
      }
      for (Iterator it = node.getNamedValues().entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         xml.writeCharacters(inner);
         xml.writeEmptyElement("value");
         xml.writeAttribute("name", (String) entry.getKey());
         xml.writeAttribute("value", "" + entry.getValue());
      }
      // Only children in this MIB are nested, each one level deeper: the object's node sits at
      // four spaces, its children at six.
      for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
         MibNode child = (MibNode) it.next();
         if (members.contains(child))
            writeNode(xml, child, members, inner);
      }
      xml.writeCharacters(indent);
      xml.writeEndElement();
   }
}
