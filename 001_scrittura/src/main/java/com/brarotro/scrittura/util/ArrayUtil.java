/*
 * Reads the index written inside square brackets of a name such as "x[3][B]". A plain number is
 * used as it stands, and a letter is mapped through alphabet to 0-25.
 */
package com.brarotro.scrittura.util;

public final class ArrayUtil {
    public static int getIndex1FromName(String name) {
        int pos = name.indexOf("[");
        int pos2 = name.indexOf("]");
        // name must contain a "[" before a "]"; without them substring throws before the try is
        // reached.
        String idx = name.substring(pos + 1, pos2);
        try {
            int i = Integer.parseInt(idx);
            return i;
        } catch (Exception e) {
            return getIntForChar(idx);
        }
    }
    
    /**
     * Uses the last bracket pair, so "x[3][B]" gives "B", which is not a number and becomes 1
     * through getIntForChar.
     */
    public static int getIndex2FromName(String name) {
        int pos = name.lastIndexOf("[");
        int pos2 = name.lastIndexOf("]");
        String idx = name.substring(pos + 1, pos2);
        try {
            int i = Integer.parseInt(idx);
            return i;
        } catch (Exception e) {
            return getIntForChar(idx);
        }
    }
    
    public static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    
    /**
     * Upper and lower case map to the same value: "b" is found at 27 and becomes 1, and a string
     * not in alphabet gives -1.
     */
    public static int getIntForChar(String name) {
        int i = alphabet.indexOf(name);
        if (i < 0)
            return -1;
        else if (i >= 26)
            i -= 26;
        return i;
    }
    
    /**
     * Valid inputs are 0-51; 0-25 give upper case and 26-51 lower case, and anything else throws
     * StringIndexOutOfBoundsException.
     */
    public static char getCharForInt(int val) {
        return alphabet.charAt(val);
    }
    

}
