package com.obmerex.util.formula;

import java.util.Enumeration;
import java.util.Hashtable;

public class NameArray {
  public String[] nameA = new String[0];

// The above nameA can be increased if need.
  public int used = 0; // The above used indicates how many entries are used


  /**
   * When full, the array grows to 1.5 times the combined count, so 8 + 4 = 12 names in 12 slots
   * give 18.
   */
  public void addArray(NameArray next) {

    int count = used + next.used;
    if (count >= nameA.length) {
      int amt = (int)(count * 1.5);
      String[] newNameA = new String[amt];
      System.arraycopy(nameA,0,newNameA,0,used);
      nameA = newNameA;
    }
    System.arraycopy(next.nameA,0,nameA,used,next.used);
    used = count;
  }

  /**
   * A Hashtable drops duplicates, which loses the order and throws on a null entry. The array is
   * then trimmed to used.
   */
  public void layout() {
    // remove duplicate names

    java.util.Hashtable temp = new Hashtable(1);
    for(int i=0; i < used; i++)
      temp.put(nameA[i],nameA[i]);

    if(temp.size()!=used){
      int i=0;
      for(Enumeration e=temp.elements();e.hasMoreElements();){
        nameA[i] = (String)e.nextElement();
        i++;
      }
      used=i;
    }
    String[] newNameA = new String[used]; // release the not used entrys out of the array
    System.arraycopy(nameA,0,newNameA,0,used);
    nameA = newNameA;
  }

  public void reset(){
    nameA = new String[0];
    used = 0;
  }

}
