/*
 * Tests whether nucleotide patterns occur in a target string, either anywhere or at required
 * offsets. The matchBM methods compile each pattern into a new BM and call search repeatedly,
 * restarting past each hit until search returns -1. The match methods compare substrings directly;
 * the constrained form also checks base pairing against the map PairList builds from the target.
 */
package bratavio.rna;

import java.util.HashMap;
import java.util.List;

/**
 * This is a class for exact pattern matching of
 * nucleotide sequences.
 **/

public class Matcher {

  public static boolean matchBM (String p, String t) {
    int align, skip;

    align = 0;
    skip = 0;    

    BM b = new BM();
    b.compile(p);

    byte [] b2 = t.getBytes();

    // search returns the first hit at or after align, so any result of 0 or more means p occurs in
    // t.
    while ((skip = b.search(b2, align, b2.length-align)) >= 0) {
      if (skip >= 0) {
        return true;
      }
    }
    
    return false;
  }

  public static boolean matchBM (String p, String t, int offset) {
    int skip;

    skip = 0;
    
    BM b = new BM();
    b.compile(p);

    byte [] b2 = t.getBytes();

    // A hit not at offset restarts the search one pattern length later; e.g. p "AU", offset 4 in
    // "AUAUAU" hits at 0, then 2, then 4 and returns true.
    while ((skip = b.search(b2, skip, b2.length-skip)) >= 0) {
      if (skip >= 0) {
        if (skip != offset)
          skip += p.length();   
        else {
          return true;
        }
      }
    }
    
    return false;
  }

  public static boolean matchBM (String[] p, String t) {

    BM b = new BM();
    int numToFind = p.length;
    byte [] b2 = t.getBytes();
    
    boolean found = false;
    
    for (int i = 0; i < numToFind; i++) {
      int skip;

      b.compile(p[i]);
      skip = 0;
      
      // Hits of patterns before the last only move skip forward until search returns -1; found is
      // set only by a hit of the last pattern.
      while ((skip = b.search(b2, skip, b2.length-skip)) >= 0) {
        if (skip >= 0) {
          if (i == numToFind-1) {
            found = true;
            break;
          } else {
            skip += p[i].length();
          }
        }
      }
    }

    return found;
  }

  public static boolean matchBM (String[] p, String t, int [] offsets) {
    int skip;

    BM b = new BM();
    int numToFind = p.length;
    byte [] b2 = t.getBytes();

    int numFound = 0;

    for (int i = 0; i < p.length; i++) {
      skip = 0;
      
      b.compile(p[i]);
      while ((skip = b.search(b2, skip, b2.length-skip)) >= 0) {
        if (skip >= 0) {
          // A pattern can land on its own offset at most once, so numFound counts correctly placed
          // patterns.
          if (skip == offsets[i])
            numFound++;

          if (numFound == numToFind)
            return true;
          else
            skip += p[i].length();
        }
      }
    }

    return false;
  }

  /**
   * this performs basic matching and check base-pair constraints by comparing to the 
   * pairmap of the secondary structure.
   **/

  public static boolean match (String[] p, String t, int[] offset, List pc) throws Exception
  {
    String p1;
    int l = t.length();
    int offset1, p1len;

  // match exact strings first
    for (int i = 0; i < p.length; i++) {
      p1 = p[i]; 
      offset1 = offset[i];
      p1len = p1.length();
      // Checking length first keeps substring from throwing when a pattern runs past the end of t.
      if (l < offset1+p1len)
        return false;

      if (!p1.equals(t.substring(offset1, offset1 + p1len)))
        return false; 
    }


  // check the constraints

    HashMap pm = PairList.getPairMap(t);
    int [] currentConst;
    int x1;
    int x2;
    int pair;
    
    for (int i = 0; i < pc.size(); i++) {
      currentConst = (int []) pc.get(i);
      x1 = offset[currentConst[1]];
      x2 = offset[currentConst[3]];
      for (int j = 0; j < currentConst[0]; j++) {
        // Constraint fields are length, first module, start in it, second module, start in it;
        // with length 3, x1+c[2]=2 and x2+c[4]=11, positions 2, 3, 4 must pair with 13, 12, 11.
        pair = x2 + currentConst[0] - j - 1 + currentConst[4];
        try {
          // A position absent from the map yields null, and unboxing it throws
          // NullPointerException, caught below as a failed match.
          if (pair != ((Integer) pm.get(new Integer(x1+j+currentConst[2]))).intValue())
            return false;
        } catch (NullPointerException n) {
          return false;
        }
      }
    }
    
    return true;
  }    
 
  /**
   * this version performs a basic match and does not check base-pair constraints.
   **/

  public static boolean match (String[] p, String t, int[] offset) throws Exception
  {
    String p1;
    int l = t.length();
    int offset1, p1len;

    for (int i = 0; i < p.length; i++) {
      p1 = p[i]; 
      offset1 = offset[i];
      p1len = p1.length();
      if (l < offset1+p1len)
        return false;

      if (!p1.equals(t.substring(offset1, offset1 + p1len)))
        return false;
    }
    
    return true;
  }
  
  /**
  *  matches a single pattern at the given offset.
  **/

  public static boolean match (String p, String t, int offset) throws Exception
  {
    int l = t.length();
    int p1len = p.length();

    if (l < offset+p1len)
      return false;

    if (p.equals(t.substring(offset, offset + p1len)))
      return true;

    return false;
  }
}
