/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.AccessAll;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.smi.SmiVariable;
import org.jsmiparser.smi.StatusAll;
import org.jsmiparser.util.problem.DefaultProblemEventHandler;

/**
 * Loads MIB files. The modules a MIB imports are looked up by name (with no
 * suffix, .txt, .mib or .my) in the directories and class path folders
 * added to the loader, and parsed with it.
 */
public class MibLoader
{
    private static final String[] SUFFIXES = { "", ".txt", ".mib", ".my" };
    // the ASN.1 types, which no MIB names
    private static final List BUILT_IN_TYPES = Arrays.asList(new String[] { "INTEGER", "OCTET STRING",
        "OBJECT IDENTIFIER", "BITS" });
    private static final Pattern IMPORT = Pattern.compile("\\bFROM\\s+([A-Za-z][A-Za-z0-9-]*)");

    private final List dirs = new ArrayList();
    private final List resourceDirs = new ArrayList();

    public void addDir(File dir)
    {
        dirs.add(dir);
    }

    public void addResourceDir(String dir)
    {
        resourceDirs.add(dir);
    }

    /**
     * Parses a MIB file and the MIBs it imports.
     *
     * @return the first module of the file.
     * @throws MibLoaderException with the parser's log if the MIB has errors.
     */
    public Mib load(File file) throws IOException, MibLoaderException
    {
        URL url = file.toURI().toURL();
        Set urls = new LinkedHashSet();
        urls.add(url);
        addImports(url, urls);

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream logStream = new PrintStream(log, true);
        DefaultProblemEventHandler problems = new DefaultProblemEventHandler(logStream, logStream);
        SmiDefaultParser parser = new SmiDefaultParser(problems);
        parser.getFileParserPhase().setInputUrls(new ArrayList(urls));
        SmiMib smiMib = parser.parse();
        if (problems.isNotOk())
            throw new MibLoaderException(file.getName(), new MibLoaderLog(log.toString()));

        for (Iterator it = smiMib.getModules().iterator(); it.hasNext();)
        {
            SmiModule module = (SmiModule)it.next();
            if (file.toURI().getPath().equals(URI.create(module.getIdToken().getLocation().getSource()).getPath()))
                return toMib(module);
        }
        throw new MibLoaderException(file.getName(), new MibLoaderLog("no MIB module in " + file + "\n"));
    }

    // adds the files of the modules the MIB at url imports, and of their imports
    private void addImports(URL url, Set urls) throws IOException
    {
        Matcher matcher = IMPORT.matcher(new String(url.openStream().readAllBytes()));
        while (matcher.find())
        {
            URL found = find(matcher.group(1));
            if (found != null && urls.add(found))
                addImports(found, urls);
        }
    }

    private URL find(String moduleName) throws IOException
    {
        for (int s = 0; s < SUFFIXES.length; s++)
        {
            for (int i = 0; i < dirs.size(); i++)
            {
                File file = new File((File)dirs.get(i), moduleName + SUFFIXES[s]);
                if (file.isFile())
                    return file.toURI().toURL();
            }
            for (int i = 0; i < resourceDirs.size(); i++)
            {
                URL resource = getClass().getClassLoader().getResource(resourceDirs.get(i) + "/" + moduleName
                    + SUFFIXES[s]);
                if (resource != null)
                    return resource;
            }
        }
        return null;
    }

    private Mib toMib(SmiModule module)
    {
        Mib mib = new Mib(module.getId());
        for (Iterator it = module.getSymbols().iterator(); it.hasNext();)
        {
            SmiSymbol symbol = (SmiSymbol)it.next();
            if (symbol instanceof SmiOidValue)
            {
                MibType type = null;
                if (symbol instanceof SmiObjectType)
                    type = toObjectType(mib, (SmiObjectType)symbol);
                mib.addSymbol(new MibValueSymbol(symbol.getId(), mib,
                    ObjectIdentifierValue.of(((SmiOidValue)symbol).getOid()), type));
            }
            else if (symbol instanceof SmiType)
            {
                mib.addSymbol(new MibTypeSymbol(symbol.getId(), mib));
            }
        }
        return mib;
    }

    private SnmpObjectType toObjectType(Mib mib, SmiObjectType object)
    {
        ArrayList index = new ArrayList();
        MibType syntax;
        if (object instanceof SmiTable)
        {
            syntax = new SequenceOfType();
        }
        else if (object instanceof SmiRow)
        {
            for (int i = 0; i < ((SmiRow)object).getIndexes().size(); i++)
            {
                SmiVariable column = ((SmiRow)object).getIndexes().get(i).getColumn();
                index.add(ObjectIdentifierValue.of(column.getOid()));
            }
            syntax = new SequenceType(null);
        }
        else
        {
            syntax = toSyntax(mib, (SmiVariable)object);
        }
        return new SnmpObjectType(toAccess(object.getAccessAll()), toStatus(object.getStatus()),
            object.getDescription(), index, syntax);
    }

    private MibType toSyntax(Mib mib, SmiVariable variable)
    {
        MibTypeSymbol reference = null;
        for (SmiType type = variable.getType(); type != null && reference == null; type = type.getBaseType())
        {
            if (type.getId() != null && !BUILT_IN_TYPES.contains(type.getId()))
                reference = new MibTypeSymbol(type.getId(), mib);
        }
        SmiPrimitiveType primitive = variable.getPrimitiveType();
        if (primitive == SmiPrimitiveType.OCTET_STRING || primitive == SmiPrimitiveType.IP_ADDRESS
            || primitive == SmiPrimitiveType.OPAQUE)
        {
            SmiType sized = variable.getSizeConstraints();
            Constraint size = null;
            if (sized != null && sized.getSizeConstraints() != null)
                size = new SizeConstraint(toConstraints(sized.getSizeConstraints()));
            return new StringType(reference, size);
        }
        if (primitive == SmiPrimitiveType.BITS)
            return new BitSetType(reference, toSymbols(mib, variable.getBitFields()), null);
        // OBJECT IDENTIFIER syntax gets a plain MibType in this stub, unlike mibble, which gives
        // an ObjectIdentifierType.
        if (primitive == SmiPrimitiveType.OBJECT_IDENTIFIER || primitive == null)
            return new MibType(reference);
        Constraint range = null;
        if (variable.getRangeConstraints() != null)
        {
            ArrayList ranges = toConstraints(variable.getRangeConstraints());
            range = ranges.size() == 1 ? (Constraint)ranges.get(0) : new CompoundConstraint(ranges);
        }
        return new IntegerType(reference, toSymbols(mib, variable.getEnumValues()), range);
    }

    private static ArrayList toConstraints(List ranges)
    {
        ArrayList constraints = new ArrayList();
        for (int i = 0; i < ranges.size(); i++)
        {
            SmiRange range = (SmiRange)ranges.get(i);
            if (range.isSingle())
                constraints.add(new ValueConstraint(range.getMinValue()));
            else
                constraints.add(new ValueRangeConstraint(range.getMinValue(), range.getMaxValue()));
        }
        return constraints;
    }

    private static MibValueSymbol[] toSymbols(Mib mib, List namedNumbers)
    {
        if (namedNumbers == null)
            return null;
        MibValueSymbol[] symbols = new MibValueSymbol[namedNumbers.size()];
        for (int i = 0; i < symbols.length; i++)
        {
            SmiNamedNumber number = (SmiNamedNumber)namedNumbers.get(i);
            symbols[i] = new MibValueSymbol(number.getId(), mib, number.getValue(), null);
        }
        return symbols;
    }

    private static SnmpAccess toAccess(AccessAll access)
    {
        if (access == AccessAll.READ_ONLY)
            return SnmpAccess.READ_ONLY;
        if (access == AccessAll.READ_WRITE)
            return SnmpAccess.READ_WRITE;
        if (access == AccessAll.READ_CREATE)
            return SnmpAccess.READ_CREATE;
        if (access == AccessAll.WRITE_ONLY)
            return SnmpAccess.WRITE_ONLY;
        // Any other access, such as not-accessible or accessible-for-notify, gives null in this
        // stub, unlike mibble, whose SnmpAccess has values for those.
        return null;
    }

    private static SnmpStatus toStatus(StatusAll status)
    {
        if (status == StatusAll.CURRENT)
            return SnmpStatus.CURRENT;
        if (status == StatusAll.DEPRECATED)
            return SnmpStatus.DEPRECATED;
        if (status == StatusAll.MANDATORY)
            return SnmpStatus.MANDATORY;
        if (status == StatusAll.OBSOLETE)
            return SnmpStatus.OBSOLETE;
        if (status == StatusAll.OPTIONAL)
            return SnmpStatus.OPTIONAL;
        return null;
    }
}
