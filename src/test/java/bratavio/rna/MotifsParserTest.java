/*
 * Writes a two-motif XML file to a temporary directory, parses it through its file: URI and checks
 * each motif's name, module sequences, structures and constraints.
 */
package bratavio.rna;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MotifsParserTest {

    /**
     * MotifsParser keeps its entries statically, so reset after each test stops them carrying into
     * the next.
     */
    @AfterEach
    void clear() {
        MotifsParser.reset();
    }

    @Test
    void readsMotifsModulesAndConstraints(@TempDir File dir) throws Exception {
        File xml = new File(dir, "motifs.xml");
        Files.writeString(xml.toPath(), "<motifs>\n"
                + " <motif><name>one</name>\n"
                + "  <module><sequence>NNGAAANN</sequence><structure>((....))</structure></module>\n"
                + "  <constraint><number_of_pairs>2</number_of_pairs><first_module_id>0</first_module_id>"
                + "<first_start_position>0</first_start_position><second_module_id>0</second_module_id>"
                + "<second_start_position>6</second_start_position></constraint>\n"
                + " </motif>\n"
                + " <motif><name>two</name>\n"
                + "  <module><sequence>GC</sequence><structure>((</structure></module>\n"
                + "  <module><sequence>GC</sequence><structure>))</structure></module>\n"
                + " </motif>\n"
                + "</motifs>\n");

        // Parsing happens in the constructor; the results are read through the static getEntries.
        new MotifsParser(xml.toURI().toString());
        ArrayList entries = MotifsParser.getEntries();

        assertEquals(2, entries.size());
        DatabaseEntry one = (DatabaseEntry) entries.get(0);
        assertEquals("one", one.getName());
        assertArrayEquals(new String[] {"NNGAAANN"}, one.getModules());
        assertArrayEquals(new String[] {"((....))"}, one.getStructures());
        // One int array per constraint, in element order: number_of_pairs, first_module_id,
        // first_start_position, second_module_id, second_start_position.
        assertArrayEquals(new int[] {2, 0, 0, 0, 6}, (int[]) one.getConstraints().get(0));
        DatabaseEntry two = (DatabaseEntry) entries.get(1);
        assertArrayEquals(new String[] {"((", "))"}, two.getStructures());
        // A motif with no constraint element gets an empty list, not null.
        assertTrue(two.getConstraints().isEmpty());
    }
}
