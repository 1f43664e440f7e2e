package com.obmerex.util.formula;

/**
 * Names of the variables a formula uses.
 */
public class Var extends NameArray {

  public void addItem(String name) {
    if (used >= nameA.length) {
      String[] newNameA = new String[(int)(used * 1.5) + 1];
      System.arraycopy(nameA,0,newNameA,0,used);
      nameA = newNameA;
    }
    nameA[used++] = name;
  }
}
