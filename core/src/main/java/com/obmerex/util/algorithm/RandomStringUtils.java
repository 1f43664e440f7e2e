package com.obmerex.util.algorithm;

import java.util.Random;
import java.util.StringTokenizer;

public class RandomStringUtils {

    /**
     * The Random class used by random number generator.
     */
    private static final Random RANDOM = new Random();

    /**
     * Creates a random string from a set of value ranges
     * and the number of values required.
     *
     * @param count  the length of random string to create
     * @param ranges  an array of start and end value pairs in sequence
     * @param delim  the separator placed between generated values, may be null
     * @param random  the random number generator to use
     * @return the random string
     * @throws IllegalArgumentException if <code>count</code> 
     *  is smaller than zero.
     */
    private static String random(int count, String[][] ranges, String delim, Random random) {
        // A range whose bounds parse as integers, including single digits, yields decimal numbers;
        // single-character non-digit bounds yield characters.
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
        }

        int size = ranges.length;
        boolean numbers = false;
        boolean letters = false;

        for (int i = 0; i < size; i++) {
            String[] range = ranges[i];
            String chs1 = range[0];
            String chs2 = range[1];
            if(letters && numbers) {
                 break;
            }
            // A multi-character bound counts as a numeric range.
            if(chs1.length() > 1 || chs2.length() > 1) {
                numbers = true;
                continue;                	
            }
            char ch1 = chs1.charAt(0);
            char ch2 = chs2.charAt(0);
            if(!numbers && ((ch1 >= '0' && ch1 <= '9') || (ch2 >= '0' && ch2 <= '9'))) {
                numbers = true;
            }
            if(!letters && ((ch1 >= 'A' && ch1 <= 'z') || (ch2 >= 'A' && ch2 <= 'z'))) {
                letters = true;
            }
        }

        // Rejects range sets with no digit, no bound in 'A'..'z' and no multi-character bound.
        if (!letters && !numbers) {
            throw new IllegalArgumentException("取值范围错误。");
        }
        StringBuffer buffer = new StringBuffer();
        // i holds the number of values still to draw after this one, so the delimiter never
        // follows the last value.
        for (int i = count; i-- != 0; ) {
            // The range is picked uniformly regardless of its width: with "10-100|A-z", about half
            // the values are numbers.
            int index = random.nextInt(size);
            int start;
            int end;
            boolean isNumber = false;
            try {
                start = Integer.parseInt(ranges[index][0]);
                isNumber = true;
            } catch (NumberFormatException e) {
                start = ranges[index][0].charAt(0);
            }
            try {
                end = Integer.parseInt(ranges[index][1]);
            } catch (NumberFormatException e) {
                end = ranges[index][1].charAt(0);
            }

            // Bounds are inclusive: for "A-z", start is 65, end is 122 and gap is 58.
            int gap = (end - start) + 1;

            //Calculate the character.
            int rand = random.nextInt(gap) + start;

            if(letters && !isNumber) {
                char ch = (char)rand;
            	if (
	                    (letters && numbers && Character.isLetterOrDigit(ch))
	                    || (letters && Character.isLetter(ch))
	                    || (numbers && Character.isDigit(ch))
	                    || (!letters && !numbers)
	               ) {
	            	   buffer.append(ch);
	            	   if(delim != null && i > 0) buffer.append(delim);
	               } else {
	                   // 'A'..'z' also spans "[" to "`"; such draws are rejected and this value is
	                   // drawn again.
	                   i++; 
	               }            	
            } else {
            	buffer.append(rand);
            	if(delim != null && i > 0) buffer.append(delim);
            }
        }

        return buffer.toString();
    }


    /**
     * <p>Creates a random string of <code>count</code> values taken from
     * the given ranges.</p>
     *
     * @param count  the number of values to create
     * @param scope  ranges such as <code>10-100|A-z</code>, separated by <code>|</code>
     * @param delim  the separator placed between generated values, may be null
     * @return the random string
     */
    public synchronized static String random(int count, String scope, String delim) {
    	// Ranges are split on "|", each at its first "-", so a bound cannot be negative; a token
    	// without "-" throws StringIndexOutOfBoundsException.
    	StringTokenizer token = new StringTokenizer(scope,"|");
    	int len = token.countTokens();
    	String[][] ranges = new String[len][2];
    	for(int i = 0; i < len; i++) {
    		String s = token.nextToken();
    		String chs1 = s.substring(0,s.indexOf("-"));
    		String chs2 = s.substring(s.indexOf("-") + 1,s.length());
    		if(chs1.length() > 1 || chs2.length() > 1) {
	    		try {
	    			// Reversed bounds are swapped, numerically for multi-character bounds
	    			// ("100-10" becomes 10..100) and by character code otherwise, so nextInt
	    			// always gets a positive gap.
	    			if(Integer.parseInt(chs1) > Integer.parseInt(chs2)) {
	    				String temp = chs2; chs2 = chs1; chs1 = temp;
	    			}
	    		} catch(NumberFormatException ex) {
	    			throw new IllegalArgumentException("取值范围设定错误 " + chs1 + " 或 " + chs2 + " 不是一个有效地范围值.");
	    		}
    		} else {
    			if(chs1.charAt(0) > chs2.charAt(0)) {
    				String temp = chs2; chs2 = chs1; chs1 = temp;
    			}
    		}
    		ranges[i][0] = chs1;
    		ranges[i][1] = chs2;
    	}

        return random(count, ranges, delim, RANDOM);
    }
    
public static void main(String[] args) {
	System.out.println(random(6,"10-100|A-z", " | "));
}
}
