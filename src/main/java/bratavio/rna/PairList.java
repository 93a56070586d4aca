package bratavio.rna;

import java.util.HashMap;
import java.util.Stack;

public class PairList {

    /** Maps each paired position of a dot-bracket structure to its partner, in both directions. */
    public static HashMap getPairMap(String s) {

        // Pairs '(' with ')'; other characters are skipped. Example: "(.)" gives 0->2
        // and 2->0.
        char[] chars = s.toCharArray();
        Stack st = new Stack();
        char bra = '(';
        char ket = ')';
        HashMap map = new HashMap();

        for (int x = 0; x < chars.length; x++) {

            char arg = chars[x];

            if (arg == bra) {

                st.push(new Integer(x));
            }
            if (arg == ket) {

                // An unmatched ')' makes pop throw EmptyStackException; unmatched '(' are left out
                // of the map.
                Integer i = (Integer) st.pop();

                map.put(i, new Integer(x));
                map.put(new Integer(x), i);

            }


        }


        return map;
    }

}
