/*
 * Checks the structure matchers of bratavio.rna: Boyer–Moore search in Matcher and BM, matching
 * dot-bracket modules at given starts with and without pair constraints, and the pair map PairList
 * builds.
 */
package bratavio.rna;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class MatcherTest {

    @Test
    void boyerMooreFindsMatchesAndOffsets() {
        assertTrue(Matcher.matchBM("GAAA", "CCUGAAAUU"));
        assertFalse(Matcher.matchBM("GAAG", "CCUGAAAUU"));
        // the second occurrence is the one at the offset
        assertTrue(Matcher.matchBM("GA", "GAUGA", 3));
        // "GA" also occurs at 3, so this false shows the offset is where the match must start, not
        // where searching begins.
        assertFalse(Matcher.matchBM("GA", "GAUGA", 1));

        BM bm = new BM();
        bm.compile("ACA");
        byte[] subject = "ACACAGACA".getBytes();
        // search takes a start and a length and returns an absolute index; "ACA" occurs at 0, 2
        // and 6, overlapping, and from 7 only two bytes remain, so -1.
        assertEquals(0, bm.search(subject, 0, subject.length));
        assertEquals(2, bm.search(subject, 1, subject.length - 1));
        assertEquals(6, bm.search(subject, 3, subject.length - 3));
        assertEquals(-1, bm.search(subject, 7, subject.length - 7));
    }

    @Test
    void patternsPastTheEndDoNotMatch() throws Exception {
        assertTrue(Matcher.match("((", "..((", 2));
        // At 3 the two-character pattern would run past the end of the four-character string.
        assertFalse(Matcher.match("((", "..((", 3));
        assertFalse(Matcher.match(new String[] {"..", "(("}, "..((", new int[] {0, 3}));
        assertFalse(Matcher.match(new String[] {"(("}, "..((", new int[] {3}, new ArrayList()));
    }

    @Test
    void constraintsCheckWhichBasesPair() throws Exception {
        String[] structures = {"((", "))"};
        List constraints = new ArrayList();
        // Fields in the order MotifsParser reads them: 2 pairs, module 0 from position 0, module 1
        // from position 0; with modules at 0 and 3 in "((.))", bases 0–4 and 1–3 pair.
        constraints.add(new int[] {2, 0, 0, 1, 0});

        assertTrue(Matcher.match(structures, "((.))", new int[] {0, 3}, constraints));
        // the modules are where they should be, but pair with other bases
        assertFalse(Matcher.match(structures, "((.))((.))", new int[] {0, 8}, constraints));
        // a constraint on an unpaired base
        constraints.add(new int[] {1, 0, 2, 1, 0});
        assertFalse(Matcher.match(new String[] {"((.", "))"}, "((.))", new int[] {0, 3}, constraints));
    }

    @Test
    void pairMapLinksBothEndsOfEachPair() {
        // In "((.)).(", 0 pairs with 4 and 1 with 3, each stored both ways for 4 entries; the
        // unclosed bracket at 6 gets none.
        HashMap map = PairList.getPairMap("((.)).(");
        assertEquals(4, map.size());
        assertEquals(Integer.valueOf(4), map.get(Integer.valueOf(0)));
        assertEquals(Integer.valueOf(0), map.get(Integer.valueOf(4)));
        assertEquals(Integer.valueOf(3), map.get(Integer.valueOf(1)));
        // A ')' with nothing open pops an empty stack.
        assertThrows(EmptyStackException.class, () -> PairList.getPairMap(".)"));
    }
}
