package bratavio.rna;

/**
 * Boyer-Moore exact pattern matching for nucleotide sequences, using a
 * bad character shift table and a good suffix shift table.
 */

public class BM 
{
  //---------------------------------------------------------------------------
  // attributes 
  //---------------------------------------------------------------------------
  private static final int MAXCHAR = 256;
  /**
   * Pattern bytes as produced by the platform's default charset in compile.
   */
  private byte[] pat;                          // pattern
  private int patLen;
  /**
   * Set by search; -1 when the last search left no partial match at the end of the subject.
   */
  private int partial;                         // index of a partial match at the end of the subject
  // bad character shift table 
  private int[] skip = new int[MAXCHAR];

  // good suffix shift table
  private int[] d = null;
  
  //---------------------------------------------------------------------------
  // constructor
  //---------------------------------------------------------------------------
  BM() {}

  //---------------------------------------------------------------------------
  // compile pattern string and create skip and d tables for a search
  //---------------------------------------------------------------------------
  public void compile (String pattern) {

    pat = pattern.getBytes();
    patLen = pat.length;

    int i,j,k,m1,l,m;                    // temporarys and indices
    int dist;

    int[] f = new int[patLen];            // temporary "failure" array
    d = new int[patLen];                  // d table

    m = patLen;                           // pattern length = M

    // initialize skip
    java.util.Arrays.fill (skip, m);
    
    // skip holds each pattern byte's distance from its last occurrence to the pattern end; later
    // occurrences overwrite earlier ones. For "ACGA": A=0, G=1, C=2, and bytes absent from the
    // pattern keep 4.
    for (i = k = 1; i <= m; i++, k++) { // create d1, d1 is size M
      // Upper bound for each good suffix shift, lowered by the two passes below.
      d[i-1] = 2*m-k;                   // initialize to 2m-size of index
      skip[pat[i-1]] = m-i;
    }
    
    i = m;
    j = m+1;
    
    // First pass, scanning right to left with 1-based indices: f[i-1] is where the border of the
    // suffix starting at i begins. On each mismatch, d keeps the smaller of its current value and
    // m-i.
    while (i > 0) {
      f[i-1] = j;
      while ((j <= m) && (pat[i-1] != pat[j-1])) {
        if (d[j-1] < m-i)       // if smaller distance is calculated, this replaces
          dist = d[j-1];        // previous calculation 
        else
          dist = m-i;
          
        d[j-1] = dist;
        j = f[j-1];           // not match: go back to preceding match position
      }
      i--; j--;
    }
    
    // j now marks the longest border of the whole pattern; the second pass builds failure values
    // over the prefix of length m1.
    k = j;
    m1 = m+1-k;
    l = 1;
    i = 1;
    j = 0;
    
    while (i <= m1) {
      f[i-1] = j;
      while ((j >= 1) && (pat[i-1] != pat[j-1])) { // back to preceding match position
        j = f[j-1];
      }
      i++; j++;
    }
    
    // Walks successive borders and caps each d entry with m+k-i, so shifts never skip past a
    // border occurrence.
    while (k < m) {
      for (i = l; i <= k; i++)      // update all entries in d_2 list
        d[i-1] = (d[i-1] < (m+k-i) ? d[i-1] : m+k-i); 
        
      l = k+1;
      k = k+m1-f[m1-1];
      m1 = f[m1-1];
    }    
  }
  
  
  //---------------------------------------------------------------------------
  // search a subject sequence for pattern
  //---------------------------------------------------------------------------
  public int search (byte[] subj, int base, int len) {

    int i, shift, size;
    int align = 0;                // alignment in Text
    int s;
    
    // size is the exclusive end index in subj; the search covers subj[base..size).
    size = base + len;
    partial = -1;                 // initialize to "no partial match" 
    if (d == null)
      return -1;                   // no pattern defined
    
    i = patLen;

    // Checked after d, so an empty pattern only returns 0 once compile has run.
    if (i == 0) {               // empty pattern always matches at beginning
      return 0;
    }

    i--;
    // align indexes the subject byte compared with the last pattern byte.
    align = base+i; 
    i = 0;
    shift = 0;

    while (align < size) {        // main match loop
      i = patLen-1;
      
      // Compares right to left, moving align back with i, so after a full match align+1 is the
      // match start.
      while ((i >= 0) && (subj[align] == pat[i])) { // test the matching shift
        align--;
        i--;
      }

      if (i == -1)                // a match is found at a+1
        return align+1;
      else {                      // else assume it matches at a+r+1   
        s = skip[subj[align]];
        // Takes the larger of the bad character and good suffix shifts.
        shift = (s > d[i] ? s : d[i]);
        align += shift;
      }    
    }

    // at this point, align is >= size
    if (align >= size && i > 0) { // partial match at the end of the string 
      partial = align-shift-1;       
      return -1;                  // return -1 for no match, but set index of partial position
    }
    
    return -1;
  }

  /**
   * Only meaningful after search; reset to -1 at the start of every search.
   */
  public int partialMatch() { return partial; }

}
