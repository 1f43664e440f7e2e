/*
 * Wraps src into pieces of about lineLength columns, preferring to end a piece just after a space,
 * CR or LF, and joins the pieces with "\n". Characters past a cut point are scanned again for the
 * next piece.
 */
package com.obmerex.util;

public class BaseStringFun{
	/**
	 * Joins lines with "\n"; characters above '\240' count as two columns. src must not be null.
	 */
	public static String wrapString(String src,int lineLength)
    {
        // Index of the latest break character in the current piece; 0 means none, so a break at
        // index 0 is ignored.
        int insertPosition = 0;
        int oldPosition = 0;
        String tmp = "";
        int len=src.length();
        int curPosition = 0;
        int column = 0;
        while(curPosition < len)
        {
            char ch = src.charAt(curPosition);
            if(ch == ' ' || ch == '\r' || ch == '\n')
                insertPosition = curPosition;
            if(ch > '\240')
            {
                column++;
            }
            column++;
            curPosition++;
            if(column >= lineLength)
            {
                // A break earlier than 2/3 of lineLength is dropped for a hard cut: "ab cd" with
                // width 4 cuts after the space, giving "ab \ncd".
                if(insertPosition == 0)
                    insertPosition = curPosition;
                else
                if(insertPosition - oldPosition < (2 * lineLength) / 3)
                    insertPosition = curPosition;
                // The break character stays at the end of this piece.
                curPosition = Math.min(insertPosition + 1, len);
                // oldPosition 0 marks the first piece, which gets no leading "\n".
                if(oldPosition != 0)
                    tmp = (new StringBuffer()).append(tmp).append("\n").append(src.substring(oldPosition, curPosition)).toString();
                else
                    tmp = src.substring(oldPosition, curPosition);
                oldPosition = curPosition;
                insertPosition = 0;
                column = 0;
            }
        }
        // Keep the end within the string.
        if(curPosition > len)
            curPosition = len;
        // Appends any text left after the last cut.
        if(oldPosition != curPosition)
            if(oldPosition != 0)
                tmp = (new StringBuffer()).append(tmp).append("\n").append(src.substring(oldPosition, curPosition)).toString();
            else
                tmp = src.substring(oldPosition, curPosition);
        return tmp;
    }
}
