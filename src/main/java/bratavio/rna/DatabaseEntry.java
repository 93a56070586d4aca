package bratavio.rna;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * This class maintains the necessary data structures to hold one entry of the database.
 **/

public class DatabaseEntry implements Serializable
{
  //---------------------------------------------------------------------------
  // attributes
  //---------------------------------------------------------------------------
  String name;			          // in case we need to keep it
  String [] modules;
  String [] structures;       // secondary structures
  String [] basePairs;		    // all the possible base pairs in order of preference
  float [] pairProbs;         // cumulative probabilities of the base pairs

  float [] composition;       // base composition
  boolean gu;	

  /**
   * Each element is an int[]: {length, first module, start in first, second module, start in
   * second}.
   */
  ArrayList constraints;
  
  //---------------------------------------------------------------------------
  // constructors
  //---------------------------------------------------------------------------
  public DatabaseEntry (String n, String [] mods, String [] structs, ArrayList c) {
    name = n;
    modules = mods;
    structures = structs;
    constraints = c;
  }

  /**
   * Must run before generateModules, because it builds the pair tables that getPair reads.
   */
  public void setComposition (float [] p, boolean gu) {
    composition = p; 
    this.gu = gu;
    initializeArrays();
  }

  //---------------------------------------------------------------------------
  // generate the sequences with all the N's replaced with nucleotides
  //---------------------------------------------------------------------------
  public String [] generateModules(Random rand) {
    // Copies the array only; the Strings are immutable, so the stored modules stay unchanged.
    String [] mods = (String []) modules.clone();
    
    int [] a;
    char pair[];
    
    for (int i = 0; i < constraints.size(); i++) {
      a = (int []) constraints.get(i);

      // Both strands of the helix are in one module, so both writes go into the same char array.
      if (a[1] == a[3]) {
        char [] m1 = mods[a[1]].toCharArray();
        
        // Base j from the start of the first strand pairs with base j from the end of the second
        // strand. For length 3 with starts 2 and 10: 2↔12, 3↔11, 4↔10.
        for (int j = 0; j < a[0]; j++) {
          pair = getPair(rand);
          // Only 'N' positions are filled; fixed bases are kept even when the drawn partner
          // differs.
          if (m1[a[2]+j] == 'N')
            m1[a[2]+j] = pair[0]; 
          if (m1[a[4]+a[0]-j-1] == 'N')
            m1[a[4]+a[0]-j-1] = pair[1]; 
        }
      
        mods[a[1]] = new String(m1);
      }
      
      else {
        char [] m1 = mods[a[1]].toCharArray();
        char [] m2 = mods[a[3]].toCharArray();
        
        for (int j = 0; j < a[0]; j++) {
          pair = getPair(rand);
          if (m1[a[2]+j] == 'N')
            m1[a[2]+j] = pair[0]; 
          if (m2[a[4]+a[0]-j-1] == 'N')
            m2[a[4]+a[0]-j-1] = pair[1]; 
        }

        // Written back in order, so if a[1] and a[3] were equal the second write would overwrite
        // the first.
        mods[a[1]] = new String(m1);
        mods[a[3]] = new String(m2);
      }
    }
    
  // replace the remaining N's according to the composition
    for (int i = mods.length-1; i >= 0; i--) {
      // each remaining N gets a base of its own
      char [] m = mods[i].toCharArray();
      for (int j = 0; j < m.length; j++)
        if (m[j] == 'N')
          m[j] = SequenceGenerator.getCompositionBase(composition, rand);
      mods[i] = new String(m); 
    }
    
    return mods;
  }
  
  //---------------------------------------------------------------------------
  // accessor methods
  //---------------------------------------------------------------------------
  public ArrayList getConstraints () { return constraints; }
  public String [] getModules () { return modules; }
  public String [] getStructures () { return structures; }
  public String getName () { return name; }
  
  //---------------------------------------------------------------------------
  // private methods for getting information
  //---------------------------------------------------------------------------

  //--------------------------------------------------
  /** for setting up the pair and probability arrays.
   **/
  //--------------------------------------------------
  private void initializeArrays() {
    int numElem;
    // With gu set, UG and GU are added as a fifth and sixth choice.
    if (gu)
      numElem = 6;
    else
      numElem = 4;

    pairProbs   = new float[numElem];
    basePairs   = new String[numElem];
    
    float pb_cg = composition[0];
    float pb_au = composition[1];
    float pb_gc = composition[2]; 
    float pb_ua = composition[3];

    // cumulative weights of the pairs
    float cum_cg = pb_gc * pb_au;
    float cum_ua = pb_ua * pb_cg + cum_cg;
    float cum_gc = pb_gc * pb_au + cum_ua;
    float cum_au = pb_cg * pb_ua + cum_gc;
    float cum_ug = 0.0f;
    float cum_gu = 0.0f;

    float den;                  // total
    
    if (gu) {
      cum_ug = pb_ua * pb_gc + cum_au;
      cum_gu = pb_gc * pb_ua + cum_ug;
      den = cum_gu;
    } else {
      den = cum_au;
    }
    
    if (gu) {
      pairProbs[5] = cum_gu/den;
      pairProbs[4] = cum_ug/den;
      
      basePairs[5] = "GU";
      basePairs[4] = "UG";
    }


    // normalize the values in the array

    if (den == 0)
      den = 1;
    
    // Cumulative values divided by the total give thresholds that rise toward 1; getPair picks the
    // first bin above the random draw.
    pairProbs[0] = cum_cg / den;
    pairProbs[1] = cum_ua / den;
    pairProbs[2] = cum_gc / den;
    pairProbs[3] = cum_au / den;
    
    basePairs[0] = "CG";
    basePairs[1] = "UA";
    basePairs[2] = "GC";
    basePairs[3] = "AU";
  }
  
  //--------------------------------------------------
  /** returns a char array that represents one of the base pairs,
   ** drawn from a generator with a fixed seed.
   **/
  //--------------------------------------------------

  private char [] getPair() {
    String pair = null;
    Random rand = new Random(10);
    System.out.println("putting seed 10 db 1");
    double r = rand.nextDouble();
    if (r < pairProbs[0]) 
      pair = basePairs[0];
    if (r < pairProbs[1] && r >= pairProbs[0])
      pair = basePairs[1];
    if (r < pairProbs[2] && r >= pairProbs[1])
      pair = basePairs[2];
    
    if (gu) { 
      if (r < pairProbs[3] && r >= pairProbs[2])
        pair = basePairs[3];
      if (r < pairProbs[4] && r >= pairProbs[3]) 
        pair = basePairs[4];
      if (r >= pairProbs[4]) 
        pair = basePairs[5];
    } else {
      if (r >= pairProbs[2])
        pair = basePairs[3];
    }

    return pair.toCharArray();
  }
  
  //--------------------------------------------------
  /** returns a char array that represents one of the base pairs, chosen
   ** according to their probability of appearing.
   **/
  //--------------------------------------------------

  private char [] getPair(Random rand) {
    String pair = null;

    double r = rand.nextDouble();
    // r is in [0,1); each test picks the bin between two consecutive cumulative thresholds.
    if (r < pairProbs[0]) 
      pair = basePairs[0];
    if (r < pairProbs[1] && r >= pairProbs[0])
      pair = basePairs[1];
    if (r < pairProbs[2] && r >= pairProbs[1])
      pair = basePairs[2];
    
    if (gu) { 
      if (r < pairProbs[3] && r >= pairProbs[2])
        pair = basePairs[3];
      if (r < pairProbs[4] && r >= pairProbs[3]) 
        pair = basePairs[4];
      if (r >= pairProbs[4]) 
        pair = basePairs[5];
    } else {
      if (r >= pairProbs[2])
        pair = basePairs[3];
    }

    return pair.toCharArray();
  }
}
