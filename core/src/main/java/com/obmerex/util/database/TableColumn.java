/*
 * Holds one database column's name and type text, and prints them as the name followed by the type
 * in square brackets.
 */
package com.obmerex.util.database;

public class TableColumn {
    String columnName;
    String columnTypeStr;

    public TableColumn() {
    }

    public TableColumn(String columnName, String columnTypeStr){
        this.columnName = columnName;
        this.columnTypeStr = columnTypeStr;
    }

    public String toString() {
        return this.columnName + "       [" + this.columnTypeStr + "]";
    }
}
