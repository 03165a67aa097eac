/*
 * Reads SPLG XML through a streaming SAX parser. parseAll builds a Falldaten from each fall
 * element's attributes, appends the diagnose and behandlung children to it, and attaches each
 * operateur to the most recent behandlung. When fall closes, it sorts both lists by rang and hands
 * the case to the callback. The handler methods share the case under construction through a
 * one-element array, so child elements must appear inside a fall and after its start tag. parse
 * reuses parseAll with a callback that stores the first case and then aborts the parse by
 * throwing.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;

/**
 * This parses the default SPLG XML input.
 */
public class SplgXmlParser 
{
    /**
     * Unchecked, so the callback can throw it from inside the SAX handler. parse catches it to
     * stop after the first case instead of reading the rest of the input.
     */
    private static class FoundFalldatenException extends RuntimeException {}
    
    /**
     * Parses a Falldaten object from the XML SPLG format.
     */
    public static Falldaten parse(String string)
    {
        // A one-element array lets the lambda store its result, since it may only capture
        // effectively final locals.
        Falldaten[] falldaten = new Falldaten[1];
        
        // stops parsing after the first case
        FalldatenCallback callback = (fd) -> {
            falldaten[0] = fd;
            throw new FoundFalldatenException();
        };
        
        try
        {
            parseAll(new StringReader(string), callback);
        }
        catch (FoundFalldatenException ignored)
        {
            
        }
        catch (Exception e)
        {
            // Parser setup errors, I/O errors and malformed XML are all reported as one
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("Invalid SPLG XML input", e);
        }
        
        // Stays null when the input contains no fall element.
        return falldaten[0];
    }
    
    /**
     * Parse all cases from the XML, passing each one to the callback.
     */
    public static void parseAll(Reader reader, FalldatenCallback callback)
            throws Exception
    {
	SAXParserFactory factory = SAXParserFactory.newInstance();
	// Namespace awareness makes SAX fill in localName, which every element check below relies on.
	// Without it, localName may be empty.
	factory.setNamespaceAware(true);
	// Turns off external general and parameter entities and the loading of an external DTD, so
	// parsing uses only the given reader. The DTD feature is specific to the Apache parser, and
	// setFeature throws if the factory does not support it.
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	XMLReader xmlReader = factory.newSAXParser().getXMLReader();

	// Holds the case being built. startElement fills it, and endElement sorts it and passes it on.
	final Falldaten[] fall = new Falldaten[1];
        
	DefaultHandler handler = new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, 
                        String qName, Attributes attributes)
		{
                    if (localName.equals("fall"))
                    {
                        fall[0] = new Falldaten();
                        
                        fall[0].burnr = or(attributes.getValue("burnr"), "");
                        fall[0].plz = or(attributes.getValue("plz"), "");
                        fall[0].standort = or(attributes.getValue("standort"), "");
                        fall[0].wohnkanton = or(attributes.getValue("wohnkanton"), "");
                        fall[0].standortkanton = or(attributes.getValue("standortkanton"), "");
                        fall[0].erhebungsjahr = or(attributes.getValue("erhebungsjahr"), "");
                        
                        // An absent falltyp or "-" leaves the three fields at their Falldaten
                        // defaults. Example: "A:B" gives "A", "B" and "". The limit of -1 keeps
                        // empty parts, so "A::" gives three parts.
                        String ft = attributes.getValue("falltyp");
                        if (ft != null && !ft.equals("-"))
                        {
                            String fts[] = ft.split(":",-1);
                            fall[0].statistikfall = fts.length > 0 ? fts[0] : "";
                            fall[0].behandlungsart = fts.length > 1 ? fts[1] : "";
                            fall[0].tarifsystem = fts.length > 2 ? fts[2] : "";
                        }

                        fall[0].fallid = or(attributes.getValue("fallid"), "");
                        fall[0].agey = or(attributes.getValue("agey"), "");
                        fall[0].aged = or(attributes.getValue("aged"), "");
                        fall[0].ssw = or(attributes.getValue("ssw"), "");
                        fall[0].ggw = or(attributes.getValue("ggw"), "");
                        fall[0].dmb = or(attributes.getValue("dmb"), "");
                        fall[0].ave = or(attributes.getValue("ave"), "");
                        fall[0].weg = or(attributes.getValue("weg"), "");
                        fall[0].pccl = or(attributes.getValue("pccl"), "");
                        fall[0].sn = or(attributes.getValue("sn"), "");
                        fall[0].skz = or(attributes.getValue("skz"), "");
                        fall[0].drg = or(attributes.getValue("drg"), "");
                        fall[0].cw = or(attributes.getValue("cw"), "");
                        fall[0].mdc = or(attributes.getValue("mdc"), "");
                        fall[0].ea = or(attributes.getValue("ea"), "");
                        fall[0].ad = or(attributes.getValue("ad"), "");
                        fall[0].ana = or(attributes.getValue("ana"), "");
                        fall[0].ed = or(attributes.getValue("ed"), "");
                        fall[0].mk = or(attributes.getValue("mk"), "");
                        fall[0].ei = or(attributes.getValue("ei"), "");
                        fall[0].gew = or(attributes.getValue("gew"), "");
                        fall[0].hktr = or(attributes.getValue("hktr"), "");
                        fall[0].pcg = or(attributes.getValue("pcg"), "");
                        fall[0].rcg = or(attributes.getValue("rcg"), "");
                        fall[0].ecwt = or(attributes.getValue("ecwt"), "");
                        fall[0].freiwilligkeit = or(attributes.getValue("freiwilligkeit"), "");
                        fall[0].austritt = or(attributes.getValue("austritt"), "");
                        fall[0].zusatz = or(attributes.getValue("zusatz"), "");
                    }
                    else if (localName.equals("diagnose"))
                    {
                        FalldatenDiagnose d = new FalldatenDiagnose();
                        d.code = or(attributes.getValue("code"), "");
                        d.zusatz = or(attributes.getValue("zusatz"), "");
                        d.seitigkeit = or(attributes.getValue("seitigkeit"), "");
                        try {
                            // A missing, empty or non-numeric rang becomes 0. Collections.sort is
                            // stable, so entries of equal rank keep their document order.
                            d.rang = Integer.parseInt(or(attributes.getValue("rang"), "0"));
                        } catch (NumberFormatException nfe) {
                            d.rang = 0;
                        }
                        fall[0].diagnosen.add(d);
                    }
                    else if (localName.equals("behandlung"))
                    {
                        FalldatenBehandlung b = new FalldatenBehandlung();
                        b.code = or(attributes.getValue("code"), "");
                        b.seitigkeit = or(attributes.getValue("seitigkeit"), "");
                        b.ambExt = or(attributes.getValue("ambext"), "");
                        b.beginn = or(attributes.getValue("beginn"), "");
                        try {
                            b.rang = Integer.parseInt(or(attributes.getValue("rang"), "0"));
                        } catch (NumberFormatException nfe) {
                            b.rang = 0;
                        }
                        fall[0].behandlungen.add(b);
                    }
                    else if (localName.equals("operateur"))
                    {
                        // Attaches the operator to the last behandlung added, so an operateur must
                        // follow a behandlung within the same fall.
                        FalldatenBehandlung b = fall[0].behandlungen.get(fall[0].behandlungen.size()-1);
                        String gln = attributes.getValue("gln");
                        if (b.operateure == null)
                            b.operateure = new ArrayList<FalldatenOperateur>();
                        
                        FalldatenOperateur op = new FalldatenOperateur();
                        // gln is not passed through or, so a missing gln stays null.
                        op.gln = gln;
                        // A rolle attribute takes precedence and goes through the legacy
                        // conversion, with an empty rolle treated as "1". Otherwise funktion and
                        // zulassung default to "1".
                        if (attributes.getValue("rolle") != null)
                        {
                            String r = attributes.getValue("rolle");
                            op.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(or(r, "1"));
                            op.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(or(r, "1"));
                        }
                        else
                        {
                            op.funktion = or(attributes.getValue("funktion"), "1");
                            op.zulassung = or(attributes.getValue("zulassung"), "1");
                        }
                        b.operateure.add(op);
                    }
		}
                
                @Override
                public void endElement(String uri, String localName, String qName)
                {
                    // Sorting happens only here, after all operators are attached. Operators
                    // travel with their behandlung objects, so they stay with the right treatment
                    // after sorting.
                    if (localName.equals("fall"))
                    {
                        // Sort by rang
                        
                        Collections.sort(fall[0].diagnosen, Comparator.comparingInt(d -> d.rang));
                        Collections.sort(fall[0].behandlungen, Comparator.comparingInt(b -> b.rang));
                        
                        callback.fall(fall[0]);
                    }
                }
	};

	xmlReader.setContentHandler(handler);
	xmlReader.parse(new InputSource(reader));
    }
    
    /**
     * Returns the fallback when the attribute is absent or empty, and the attribute value
     * otherwise.
     */
    private static String or(String attval, String value)
    {
        if (attval == null || attval.isEmpty())
            return value;
        return attval;
    }
}
