/*
 * Steps Partition through the ways of giving each module at least one object, and checks the
 * percentages it derives.
 */
package bratavio.rna;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PartitionTest {

    @Test
    void resetAndNextStepThroughEveryComposition() throws Exception {
        Partition parts = new Partition();
        parts.setObjectNumber(5);
        parts.setModuleNumber(4);
        parts.reset();

        // 5 objects over 4 modules leave one spare, which sits on the first module after reset and
        // moves one place right with each next.
        assertArrayEquals(new int[] {2, 1, 1, 1}, parts.getPartitions());
        assertArrayEquals(new int[] {1, 2, 1, 1}, parts.next());
        assertArrayEquals(new int[] {1, 1, 2, 1}, parts.next());
        assertArrayEquals(new int[] {1, 1, 1, 2}, parts.next());
        // Each count times the 0.2 step: 1 gives 0.2 and 2 gives 0.4.
        assertArrayEquals(new float[] {0.2f, 0.2f, 0.2f, 0.4f}, parts.getPercentages(0.2f));

        parts.setObjectNumber(6);
        parts.setModuleNumber(3);
        parts.reset();
        parts.next();
        assertArrayEquals(new int[] {3, 1, 2}, parts.next());
    }

    @Test
    void moreModulesThanObjectsIsRefused() {
        Partition parts = new Partition();
        parts.setObjectNumber(3);
        parts.setModuleNumber(4);
        // 3 objects can't give 4 modules one each.
        assertThrows(Exception.class, parts::reset);
    }
}
