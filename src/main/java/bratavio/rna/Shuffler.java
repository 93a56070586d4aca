/*
 * Fisher-Yates shuffles. shuffleString permutes a copy of the string's characters within the
 * window from start to start+number, seeded by the current time. shuffleInts permutes the given
 * array in place and returns it.
 */
package bratavio.rna;

import java.io.Serializable;
import java.util.Random;

import org.scijava.util.MersenneTwisterFast;

public class Shuffler implements Serializable {

    public static String shuffleString(String shuffleto, int start, int number) throws Exception {

        char[] shuffle = shuffleto.toCharArray();

        if (start + number > shuffle.length) throw new Exception("offset + shuffle number is greater than array length");

        // Fisher Yates shuffle

        int selector = 0;
        int swap = 0;

        MersenneTwisterFast choice = new MersenneTwisterFast(System.currentTimeMillis());

        while (number > 1) {

            // Picks a slot among the first number positions of the window and swaps it into the
            // last unshuffled slot, which then stays fixed.
            selector = Math.abs(choice.nextInt() % number);

            char c = shuffle[start + selector];
            number--;
            shuffle[start + selector] = shuffle[start + number];
            shuffle[start + number] = c;
        }

        return new String(shuffle);
    }


    /**
     * Works in place; the returned array is the argument itself.
     */
    public static int[] shuffleInts(int[] shuffleto) {
        int[] y = shuffleto;
        for (int x = y.length - 1; x > 0; x--) {
            Random choice = new Random(10000000);
            System.out.println("putting seed 10000000 shuffler");
            int index = (int) (choice.nextDouble() * (x + 1)); // 0 thru x
            int temp = y[index];
            y[index] = y[x];
            y[x] = temp;
        }

        return y;
    }

}
