/*
 * Checks module generation from a DatabaseEntry, embedding modules into random sequences of a set
 * length, and range shuffling; seeded Random objects make each run repeatable.
 */
package bratavio.rna;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SequenceTest {
    /**
     * Equal weight for each of the four bases.
     */
    static final float[] EVEN = {0.25f, 0.25f, 0.25f, 0.25f};
    /**
     * Watson–Crick and G–U pairs, in both orders.
     */
    static final List<String> PAIRS = Arrays.asList("CG", "GC", "AU", "UA", "GU", "UG");

    @Test
    void generatedModulesPairWhereTheConstraintsSay() {
        ArrayList constraints = new ArrayList();
        constraints.add(new int[] {3, 0, 0, 0, 7}); // a helix inside module 0
        constraints.add(new int[] {2, 1, 1, 2, 0}); // a helix between modules 1 and 2
        DatabaseEntry entry = new DatabaseEntry("m",
                new String[] {"NNNGAAANNN", "ANNA", "NNC"},
                new String[] {"(((....)))", ".((.", "))."}, constraints);
        entry.setComposition(EVEN, true);

        Random rand = new Random(7);
        for (int t = 0; t < 20; t++) {
            String[] m = entry.generateModules(rand);
            for (int j = 0; j < 3; j++) {
                // Constraint 0 pairs module 0's positions 0, 1, 2 with 9, 8, 7, the span from
                // position 7 read backwards.
                assertTrue(PAIRS.contains("" + m[0].charAt(j) + m[0].charAt(9 - j)), m[0]);
            }
            for (int j = 0; j < 2; j++) {
                // Constraint 1 pairs module 1's positions 1 and 2 with module 2's positions 1 and
                // 0.
                assertTrue(PAIRS.contains("" + m[1].charAt(1 + j) + m[2].charAt(1 - j)), m[1] + m[2]);
            }
            // Fixed bases stay as they are; only N's are replaced.
            assertEquals("GAAA", m[0].substring(3, 7));
            assertEquals('A', m[1].charAt(0));
            assertEquals('C', m[2].charAt(2));
            assertFalse(String.join("", m).contains("N"));
        }
        // The template keeps its N's, so generateModules returns new strings each time.
        assertEquals("NNNGAAANNN", entry.getModules()[0]);

        // the N's outside any constraint are drawn one by one
        DatabaseEntry free = new DatabaseEntry("f", new String[] {"NNNNNNNNNNNN"}, new String[] {"............"},
                new ArrayList());
        free.setComposition(EVEN, false);
        // With twelve free N's each drawn on its own, the test expects more than one distinct
        // base.
        assertTrue(free.generateModules(rand)[0].chars().distinct().count() > 1);
    }

    @Test
    void embeddedModulesStartWhereReported() throws Exception {
        String[] modules = {"GGGG", "AAA", "CC"};
        Random rand = new Random(3);
        for (int t = 0; t < 20; t++) {
            // The list holds the sequence, then an int array with each module's start.
            List embedded = SequenceGenerator.embedModules(modules, 20, EVEN, rand);
            String sequence = (String) embedded.get(0);
            int[] starts = (int[]) embedded.get(1);
            assertEquals(20, sequence.length());
            for (int i = 0; i < modules.length; i++) {
                assertTrue(sequence.startsWith(modules[i], starts[i]), sequence);
            }
        }
        // The modules take 4 + 3 + 2 = 9 bases, more than 8.
        assertNull(SequenceGenerator.embedModules(modules, 8, EVEN, rand));
        // no room between the modules for each to have its own place
        assertNull(SequenceGenerator.embedModules(modules, 10, EVEN, rand));
    }

    @Test
    void shufflerKeepsEverythingOutsideItsRange() throws Exception {
        // The arguments are a start and a length, so 4, 4 covers indices 4 to 7.
        String shuffled = Shuffler.shuffleString("AAAACGUUCCCC", 4, 4);
        assertEquals("AAAA", shuffled.substring(0, 4));
        assertEquals("CCCC", shuffled.substring(8));
        char[] range = shuffled.substring(4, 8).toCharArray();
        Arrays.sort(range);
        assertEquals("CGUU", new String(range));

        // Start 2 with length 3 would end past the fourth base.
        assertThrows(Exception.class, () -> Shuffler.shuffleString("ACGU", 2, 3));
    }
}
