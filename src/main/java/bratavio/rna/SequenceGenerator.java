/*
 * Generates RNA strings over A, C, G and U for experiments and randomized controls: shuffles of a
 * given sequence, uniform random sequences from a caller-seeded MersenneTwisterFast,
 * composition-weighted bases, and complementary pairs. Each embedModules variant fills the length
 * left over after the modules with filler bases. It then hands the modules and the filler to
 * embed, which chooses sorted, distinct insertion points in the filler and interleaves the modules
 * there. embed returns a two-element list: the full sequence String and an int[] of module start
 * positions. Several methods build java.util.Random with a fixed seed and print that seed, so
 * their output repeats for the same inputs. The overloads taking a Random draw from the caller's
 * generator instead.
 */
package bratavio.rna;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.scijava.util.MersenneTwisterFast;

/**
 *
 * Generator class to supply random sequences (also controls randomized).
 *
 * <p>
 *
 * Higher versions of "getRandomSequences" and "embedModules" are for generating experimental sequences.
 *
 *
 */

public class SequenceGenerator implements Serializable {

    /**
     *
     * Uses Shuffler to take an input sequence and return a random sequence list.
     *
     */

    public static String[] getRandomizedSequences(String starter, int numberofseqs) throws Exception {

        String[] list = new String[numberofseqs];

        // Each entry is a full-length permutation of starter, so all entries keep its base counts.
        for (int x = 0; x < list.length; x++) list[x] = Shuffler.shuffleString(starter, 0, starter.length());

        return list;
    }


    /**
     * Draws each character by position from fromComp, so a letter repeated there is proportionally
     * likelier: with "AAC", A comes out with probability 2/3. Because nextDouble is below 1, the
     * index stays within 0..count-1. The fixed seed 100 makes the result depend only on the
     * arguments.
     */
    public static String getCompositionSequence(String fromComp, int howMany) throws Exception {

        int count = fromComp.length();

        char[] sequence = new char[howMany];

        Random choice = new Random(100);
        System.out.println("putting seed 100 seq 1");
        for (int x = 0; x < sequence.length; x++) {

            double test = choice.nextDouble();

            sequence[x] = fromComp.charAt((int) (test * count));
        }

        return String.valueOf(sequence);
    }


    /**
     * The first base is drawn from fromComp as in getCompositionSequence (fixed seed 1000), and
     * the second is its complement from getPairingBase.
     */
    public static char[] getCompositionPair(String fromComp) {

        char[] pair = new char[2];

        Random choice = new Random(1000);
        System.out.println("putting seed 1000 seq 2");
        double test = choice.nextDouble();

        char one = fromComp.charAt((int) (test * fromComp.length()));

        pair[0] = one;

        pair[1] = SequenceGenerator.getPairingBase(one);

        return pair;
    }


    /**
     * Maps A to U, C to G, U to A and G to C. Any other character, lowercase included, yields a
     * space.
     */
    public static char getPairingBase(char base) {

        char pair = ' ';

        if (base == 'A') pair = 'U';
        if (base == 'C') pair = 'G';
        if (base == 'U') pair = 'A';
        if (base == 'G') pair = 'C';


        return pair;
    }


    /**
     * One generator serves all modules, so the same timeSeed reproduces the same whole set.
     */
    public static String[] getRandomSequences(int number, int modulelength, long timeSeed) {

        String[] modules = new String[number];

        MersenneTwisterFast choice = new MersenneTwisterFast(timeSeed);

        for (int x = 0; x < modules.length; x++) {

            char[] seq = new char[modulelength];

            for (int y = 0; y < seq.length; y++) {

                // The remainder of nextInt() % 4 lies in -3..3, and Math.abs brings it into 0..3,
                // so every case is one of the four bases.
                switch (Math.abs(choice.nextInt() % 4)) {

                    case 0: {
                        seq[y] = 'U';
                        break;
                    }
                    case 1: {
                        seq[y] = 'C';
                        break;
                    }
                    case 2: {
                        seq[y] = 'A';
                        break;
                    }
                    case 3: {
                        seq[y] = 'G';
                        break;
                    }
                    default:
                        break;
                }
            }

            String sq = new String(seq);

            modules[x] = sq;
        }

        return modules;
    }


    /**
     * Same base mapping as getRandomSequences; equal length and seed give an equal string.
     */
    public static String getRandomSequence(int length, long timeSeed) {

        MersenneTwisterFast choice = new MersenneTwisterFast(timeSeed);

        char[] seq = new char[length];

        for (int y = 0; y < seq.length; y++) {

            switch (Math.abs(choice.nextInt() % 4)) {

                case 0: {
                    seq[y] = 'U';
                    break;
                }
                case 1: {
                    seq[y] = 'C';
                    break;
                }
                case 2: {
                    seq[y] = 'A';
                    break;
                }
                case 3: {
                    seq[y] = 'G';
                    break;
                }
                default:
                    break;
            }
        }

        String sq = new String(seq);


        return sq;
    }


    /**
     * A fresh generator is built each call, so the base depends only on seed.
     */
    public static char getRandomBase(long seed) {

        MersenneTwisterFast choice = new MersenneTwisterFast(seed);

        char base = ' ';

        switch (Math.abs(choice.nextInt() % 4)) {

            case 0: {
                base = 'U';
                break;
            }
            case 1: {
                base = 'C';
                break;
            }
            case 2: {
                base = 'A';
                break;
            }
            case 3: {
                base = 'G';
                break;
            }
            default:
                break;
        }

        return base;
    }


    /**
     * comp holds the weights of A, C, G and U in that order and needs at least three entries;
     * hurdle[3] is never read. Example: comp {0.1, 0.2, 0.3, 0.4} gives hurdles 0.1, 0.3, 0.6, and
     * a draw of 0.45 falls between 0.3 and 0.6, so the result is G. Any draw at or above hurdle[2]
     * gives U. The fixed seed 10000 repeats the draw on every call.
     */
    public static char getCompositionBase(float[] comp) {

        char base = ' ';
        float[] hurdle = new float[comp.length];    // The "hurdle" we clear to get a base position

        System.arraycopy(comp, 0, hurdle, 0, comp.length);

        // Turns the weights into running totals in place.
        for (int x = 1; x < hurdle.length; x++) hurdle[x] = hurdle[x] + hurdle[x - 1];

        Random choice = new Random(10000);
        System.out.println("putting seed 10000 seq 3");
        float test = (float) (choice.nextDouble());

        if (test < hurdle[0]) base = 'A';
        if ((test < hurdle[1]) && test >= hurdle[0]) base = 'C';
        if ((test < hurdle[2]) && test >= hurdle[1]) base = 'G';
        if (test >= hurdle[2]) base = 'U';

        return base;
    }


    /**
     * Same selection as the seeded version, but successive calls advance the caller's generator,
     * so each call can give a different base while the whole run stays reproducible from the
     * caller's seed.
     */
    public static char getCompositionBase(float[] comp, Random choice) {

        char base = ' ';

        float[] hurdle = new float[comp.length];    // The "hurdle" we clear to get a base position

        System.arraycopy(comp, 0, hurdle, 0, comp.length);

        for (int x = 1; x < hurdle.length; x++) hurdle[x] = hurdle[x] + hurdle[x - 1];

        float test = (float) (choice.nextDouble());

        if (test < hurdle[0]) base = 'A';
        if ((test < hurdle[1]) && test >= hurdle[0]) base = 'C';
        if ((test < hurdle[2]) && test >= hurdle[1]) base = 'G';
        if (test >= hurdle[2]) base = 'U';

        return base;
    }


    /**
     * With weightsToo false, the draw picks among CG, GC, AU and UA in quarter-width bands. With
     * true, it uses sixths and adds the GU and UG pairs. The fixed seed 100000 yields the same
     * draw on every call.
     */
    public static char[] getRandomPair(boolean weightsToo) {

        // Return a pair of bases
        String seq = null;
        String[] held = {"CG", "GC", "AU", "UA", "GU", "UG"};
        Random choice = new Random(100000);
        System.out.println("putting seed 100000 seq 4");
        double test = choice.nextDouble();

        if (weightsToo == false) {

            if (test < .25) seq = held[0];
            if (test < .5 && test > .25) seq = held[1];
            if (test < .75 && test > .5) seq = held[2];
            if (test > .75) seq = held[3];

        } else {

            if (test < .16666666666667) seq = held[0];
            if (test < 2 * .16666666666667 + .00000000000003 && test > 1 * .16666666666667) seq = held[1];
            if (test < 3 * .16666666666667 + .00000000000003 && test > 2 * .16666666666667 + .00000000000003)
                seq = held[2];
            if (test < 4 * .16666666666667 + .00000000000003 && test > 3 * .16666666666667 + .00000000000003)
                seq = held[3];
            if (test < 5 * .16666666666667 + .00000000000003 && test > 4 * .16666666666667 + .00000000000003)
                seq = held[4];
            if (test > 5 * .16666666666667 + .00000000000003) seq = held[5];
        }


        return seq.toCharArray();
    }


    /**
     * comp gives counts of A, C, G and U in that order, as a Partition produces. The runs are laid
     * out and then shuffled, so {2, 1, 0, 1} becomes some order of "AACU". Any exception, such as
     * fewer than four counts, is printed and null is returned.
     */
    public static String getPartitionSequence(int[] comp) {

        /**
         * For Partition, arrange and shuffle it
         */

        String modules = null;
        int length = 0;

        try {

            for (int x = 0; x < comp.length; x++) length = length + comp[x];

            char[] mod = new char[length];

            int spot = 0;

            for (int x = 0; x < comp[0]; x++) {

                mod[spot] = 'A';
                spot++;
            }

            for (int x = 0; x < comp[1]; x++) {

                mod[spot] = 'C';
                spot++;
            }
            for (int x = 0; x < comp[2]; x++) {

                mod[spot] = 'G';
                spot++;
            }
            for (int x = 0; x < comp[3]; x++) {

                mod[spot] = 'U';
                spot++;
            }
            String s = new String(mod);

            modules = Shuffler.shuffleString(s, 0, s.length());

        } catch (Exception e) {

            e.printStackTrace();
        }

        return modules;
    }


    /**
     * Filler length is sequenceLength minus the summed module lengths: modules "AAA" and "GG" with
     * length 10 leave 5 filler bases. The method returns null when the modules alone are too long.
     * The caller's Random drives both the filler bases and the insertion points.
     */
    public static List embedModules(String[] modules,
                                    int sequenceLength,
                                    float[] comp,
                                    Random choice) throws Exception {

        int distinctModuleCount = modules.length;

        // Get the total module length

        int totalModuleLength = 0;

        int[] moduleLengths = new int[distinctModuleCount];

        for (int x = 0; x < distinctModuleCount; x++) {

            int len = modules[x].length();

            moduleLengths[x] = len;

            totalModuleLength = totalModuleLength + len;
        }

        if (sequenceLength < totalModuleLength) return null;

        int difference = sequenceLength - totalModuleLength;

        char[] temp = new char[difference];

        for (int y = 0; y < temp.length; y++) {

            temp[y] = SequenceGenerator.getCompositionBase(comp, choice);
        }

        String infill = new String(temp);

        // A filler of length L has L+1 possible insertion points (0 through L), so at least as
        // many points as modules are needed for distinct points. For example, two modules need at
        // least one filler base.
        if ((infill.length() + 1) < distinctModuleCount) return null;

        return SequenceGenerator.embed(modules, infill, choice);
    }


    /**
     * Filler comes from getCompositionSequence, and the guard here requires at least one filler
     * base per module.
     */
    public static List embedModules(String[] modules,
                                    int sequenceLength,
                                    String composition) throws Exception {

        int distinctModuleCount = modules.length;

        // Get the total module length

        int totalModuleLength = 0;

        int[] moduleLengths = new int[distinctModuleCount];

        for (int x = 0; x < distinctModuleCount; x++) {

            int len = modules[x].length();

            moduleLengths[x] = len;

            totalModuleLength = totalModuleLength + len;
        }

        if (sequenceLength < totalModuleLength) return null;

        int difference = sequenceLength - totalModuleLength;

        String infill = SequenceGenerator.getCompositionSequence(composition, difference);

        if (infill.length() < distinctModuleCount) return null;

        return SequenceGenerator.embed(modules, infill);
    }


    public static List embedModules(String[] modules, int sequenceLength) throws Exception {

        int distinctModuleCount = modules.length;

        // Get the total module length

        int totalModuleLength = 0;

        int[] moduleLengths = new int[distinctModuleCount];

        for (int x = 0; x < distinctModuleCount; x++) {

            int len = modules[x].length();

            moduleLengths[x] = len;

            totalModuleLength = totalModuleLength + len;
        }

        if (sequenceLength < totalModuleLength) return null;

        int difference = sequenceLength - totalModuleLength;

        // Uniform random filler seeded with the current time, so calls in different milliseconds
        // differ.
        String infill = SequenceGenerator.getRandomSequence(difference, System.currentTimeMillis());

        if (infill.length() < distinctModuleCount) return null;

        return SequenceGenerator.embed(modules, infill);
    }


    /**
     * Targets an equal share of each base over the whole sequence by counting the bases already in
     * the modules and giving the filler the remainder.
     */
    public static List embedCompositionModules(String[] modules, int sequenceLength) throws Exception {

        int distinctModuleCount = modules.length;

        int a = 0;
        int u = 0;
        int c = 0;
        int g = 0;

        int totalModuleLength = 0;

        int[] moduleLengths = new int[modules.length];

        // Get the total module length

        for (int x = 0; x < distinctModuleCount; x++) {

            int len = modules[x].length();

            moduleLengths[x] = len;

            totalModuleLength = totalModuleLength + len;

            for (int n = 0; n < len; n++) {

                switch (modules[x].charAt(n)) {

                    case 'A': {
                        a++;
                        break;
                    }
                    case 'U': {
                        u++;
                        break;
                    }
                    case 'C': {
                        c++;
                        break;
                    }
                    case 'G': {
                        g++;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        // Example: sequenceLength 20 with the single module "AAGU" gives div 5, so the filler of
        // 16 gets 3 A, 5 C, 4 U and 4 G.
        int div = Math.abs(sequenceLength / 4);

        int aleft = div - a;
        int cleft = div - c;
        int uleft = div - u;
        int gleft = div - g;

        if (sequenceLength < totalModuleLength) return null;

        int difference = sequenceLength - totalModuleLength;

        char[] fill = new char[difference];

        if (fill.length < distinctModuleCount) return null;

        int m = aleft;

        // Cumulative band ends: indices below m are A, m up to n are C, and n up to o are U.
        int n = aleft + cleft;
        int o = n + uleft;
        int p = o + gleft;

        for (int x = 0; x < fill.length; x++) {

            // A takes the first aleft places, then C and U their counts; every index left
            // becomes G.
            if (x < m) fill[x] = 'A';

            if (x < n && x >= m) fill[x] = 'C';

            if (x < o && x >= n) fill[x] = 'U';

            if (x >= o) fill[x] = 'G';
        }

        String s = new String(fill);

        // The counted filler is shuffled before embedding so the bases are not in runs.
        return SequenceGenerator.embed(modules,
                                       Shuffler.shuffleString(s, 0, s.length()));
    }


    /**
     * Draws number points in 0..maxInsert with the fixed seed 1000000, redrawing duplicates, and
     * returns them sorted ascending. Distinct points exist only when number is at most
     * maxInsert+1, which the embedModules guards check before calling.
     */
    private static int[] getInsertionPoints(int number, int maxInsert) {
        Random choice = new Random(1000000);
        System.out.println("putting seed 1000000 seq 5");
        int[] insertionPoints = new int[number];

        // Get an insertion spot

        for (int x = 0; x < insertionPoints.length; x++) {

            double test = choice.nextDouble();

            insertionPoints[x] = (int) (test * (maxInsert + 1)); // 0 thru maxInsert

            // Redraw this point if it equals a previous one

            if (x > 0) {

                for (int y = x - 1; y >= 0; y--) {

                    // Decrementing x makes the outer loop's increment land on the same slot again,
                    // so it is redrawn.
                    if (insertionPoints[x] == insertionPoints[y]) x--;
                }
            }
        }

        Arrays.sort(insertionPoints);

        return insertionPoints;
    }


    /**
     * Same as the seeded version, but it uses the caller's generator.
     */
    private static int[] getInsertionPoints(int number, int maxInsert, Random choice) {

        int[] insertionPoints = new int[number];

        // Get an insertion spot

        for (int x = 0; x < insertionPoints.length; x++) {

            double test = choice.nextDouble();

            insertionPoints[x] = (int) (test * (maxInsert + 1)); // 0 thru maxInsert

            // Redraw this point if it equals a previous one

            if (x > 0) {

                for (int y = x - 1; y >= 0; y--) {

                    if (insertionPoints[x] == insertionPoints[y]) x--;
                }
            }
        }

        Arrays.sort(insertionPoints);

        return insertionPoints;
    }


    /**
     * Point i means module i goes after the first insertionPoints[i] filler characters. Example:
     * filler "GCUA", modules "AA" and "C", points {1, 3} give "G"+"AA"+"CU"+"C"+"A" = "GAACUCA",
     * with starts 1 and 5. Equal points are excluded upstream, so every module keeps its own slot.
     */
    private static List embed(String[] modules, String infill) {
        int distinctModuleCount = modules.length;

        int[] insertionPoints = SequenceGenerator.getInsertionPoints(distinctModuleCount, infill.length());

        int[] modStart = new int[distinctModuleCount];

        String seq = infill.substring(0, insertionPoints[0]) + modules[0];

        modStart[0] = insertionPoints[0];

        for (int x = 1; x < distinctModuleCount; x++) {

            String filly = infill.substring(insertionPoints[x - 1], insertionPoints[x]);

            seq = seq + filly + modules[x];

            // A module starts after the previous module's start and length plus the filler between
            // the two points: 1 + (3 - 1) + 2 = 5 in the example.
            modStart[x] = modStart[x - 1] + (insertionPoints[x] - insertionPoints[x - 1]) + modules[x - 1].length();
        }

        // Filler after the last point becomes the tail, so every filler character is used exactly
        // once.
        String tail = infill.substring(insertionPoints[insertionPoints.length - 1], infill.length());

        seq = seq + tail;

        // Holds the full sequence and the module start positions
        List p = new ArrayList(2);

        p.add(seq);
        p.add(modStart);

        return p;
    }


    /**
     * Same interleaving as the other embed, with insertion points drawn from the caller's Random.
     */
    private static List embed(String[] modules, String infill, Random choice) {
        int distinctModuleCount = modules.length;

        int[] insertionPoints =
                SequenceGenerator.getInsertionPoints(distinctModuleCount, infill.length(), choice);

        int[] modStart = new int[distinctModuleCount];

        String seq = infill.substring(0, insertionPoints[0]) + modules[0];

        modStart[0] = insertionPoints[0];

        for (int x = 1; x < distinctModuleCount; x++) {

            String filly = infill.substring(insertionPoints[x - 1], insertionPoints[x]);

            seq = seq + filly + modules[x];

            modStart[x] = modStart[x - 1] + (insertionPoints[x] - insertionPoints[x - 1]) + modules[x - 1].length();
        }

        String tail = infill.substring(insertionPoints[insertionPoints.length - 1], infill.length());

        seq = seq + tail;

        // Holds the full sequence and the module start positions
        List p = new ArrayList(2);

        p.add(seq);
        p.add(modStart);

        return p;
    }
}
