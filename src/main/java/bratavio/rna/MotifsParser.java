/*
 * Builds DatabaseEntry objects from a motif XML document with a SAX parser and collects them in a
 * static list that all instances share. Parsing runs inside the constructor. startElement records
 * the current element's local name, and characters uses that name to route non-blank text into the
 * motif name, the sequence and structure lists, or a five-slot constraint array. endElement stores
 * a copy of the array at each constraint. At each motif it builds one entry and clears the
 * per-motif state, so motifs must not nest. Entries keep accumulating across parsers until reset()
 * is called.
 */
package bratavio.rna;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MotifsParser extends DefaultHandler {

    private String motifName = "";
    /**
     * Local name of the most recent start tag. It is not cleared at end tags, so text between
     * elements is routed by the last opened element, and only whitespace-only runs are dropped.
     */
    private String elementName = "";
    /**
     * Static, so every parser appends to the same list.
     */
    private static ArrayList entries = new ArrayList();
    private ArrayList modules = new ArrayList();
    private ArrayList structures = new ArrayList();
    private ArrayList constraints = new ArrayList();
    /**
     * Slots hold number_of_pairs, first_module_id, first_start_position, second_module_id and
     * second_start_position, in that order. The one array is reused for each constraint and copied
     * when the constraint ends.
     */
    private int[] constraint = new int[5];

    /**
     * Constructing the parser performs the whole parse, so on return getEntries() already holds
     * this document's motifs.
     */
    public MotifsParser(String URI) throws SAXException, IOException {

        SAXParser reader = new SAXParser();
        reader.setContentHandler(this);

        try {
            // Parse errors are printed and passed on; entries added before the failure stay in the
            // shared list.
            reader.parse(URI);
        } catch (SAXException se) {
            se.printStackTrace();
            System.err.println(se);
            throw se;
        } catch (IOException ioe) {

            ioe.printStackTrace();
            System.err.println(ioe);
            throw ioe;
        }

    }

    /**
     * Only the local name is kept; attributes are ignored, so all data must be carried as element
     * text.
     */
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes) {

        try {

            this.elementName = localName;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException {

        try {

            String c = new String(ch, start, length);


            // Skipping whitespace-only chunks keeps the indentation between tags out of the module
            // and structure lists.
            if (!(c.trim().equals(""))) {

                if (elementName.equals("name")) this.motifName = c;

                if (elementName.equals("sequence")) this.modules.add(c);

                if (elementName.equals("structure")) this.structures.add(c);

                // constraints

                if (elementName.equals("number_of_pairs")) this.constraint[0] = Integer.parseInt(c);
                // A non-numeric value throws here and fails the parse below.
                if (elementName.equals("first_module_id")) this.constraint[1] = Integer.parseInt(c);
                if (elementName.equals("first_start_position")) this.constraint[2] = Integer.parseInt(c);
                if (elementName.equals("second_module_id")) this.constraint[3] = Integer.parseInt(c);
                if (elementName.equals("second_start_position")) this.constraint[4] = Integer.parseInt(c);

            }

        } catch (Exception e) {

            e.printStackTrace();
            // Wrapping as a SAXException aborts the parse, and the constructor then prints it and
            // rethrows it.
            throw new SAXException(e);
        }
    }

    public void endElement(String uri, String localName, String qName) {

        try {

            if (localName.equals("constraint")) {

                // The clone is needed because the same array is overwritten by the next
                // constraint; storing the array itself would make every stored constraint alias
                // the last values.
                this.constraints.add(this.constraint.clone());

            }

            // Closing a motif turns the collected lists into arrays and a constraint list, adds
            // the entry, then clears all per-motif fields for the next motif.
            if (localName.equals("motif")) {

                String[] mod = new String[this.modules.size()];

                for (int i = 0; i < mod.length; i++) mod[i] = ((String) this.modules.get(i));

                String[] struc = new String[this.structures.size()];

                for (int s = 0; s < struc.length; s++) struc[s] = ((String) this.structures.get(s));

                ArrayList cons = new ArrayList(this.constraints.size());

                for (int c = 0; c < this.constraints.size(); c++)
                    cons.add((int[]) this.constraints.get(c));

                MotifsParser.entries.add(new DatabaseEntry(this.motifName,
                                                           mod, struc, cons));

                cons = null;
                this.motifName = "";
                this.modules.clear();
                this.structures.clear();
                this.constraints.clear();
            }
        } catch (Exception e) {

            // Errors here are printed but not rethrown, so the parse carries on.
            e.printStackTrace();

        }
    }

    public static ArrayList getEntries() {

        // Returns the static list itself, so callers see later additions and clearing by reset().
        return MotifsParser.entries;
    }

    public static void reset() {

        // Call this between documents, or entries from earlier parses remain mixed in.
        MotifsParser.entries.clear();
    }
}
