package com.obmerex.util.formula;

/**
 * Growing list of variable ids, the int counterpart of NameArray.
 */
public class IdArray {
  public int[] idA = new int[0];
  public int used = 0; // how many entries of idA are used

  public void addArray(IdArray next) {
    int count = used + next.used;
    if (count > idA.length) {
      int[] newIdA = new int[(int)(count * 1.5) + 1];
      System.arraycopy(idA,0,newIdA,0,used);
      idA = newIdA;
    }
    System.arraycopy(next.idA,0,idA,used,next.used);
    used = count;
  }

  public void addItem(int id) {
    if (used >= idA.length) {
      int[] newIdA = new int[(int)(used * 1.5) + 1];
      System.arraycopy(idA,0,newIdA,0,used);
      idA = newIdA;
    }
    idA[used++] = id;
  }
}
