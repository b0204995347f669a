/*
 * Orders objects by their vars lists element by element, like words in a dictionary, so instances
 * can be sorted or used as map keys, with hashCode built from the same elements.
 */
package com.brarotro.scrittura.util;

import java.util.ArrayList;

public final class ArrayComparator implements Comparable {
    public ArrayList vars = new ArrayList();
    
    /**
     * The first unequal pair decides the result: [1,"b"] against [1,"a"] gives 0 for the first
     * pair, then "b".compareTo("a") = 1. Any failure gives 0, such as a non-ArrayComparator
     * argument, a shorter other list or a non-Comparable element.
     */
    public int compareTo(Object obj) {
        try {
            ArrayComparator other = (ArrayComparator)obj;
            for (int i = 0; i < vars.size(); i++) {
                Comparable me = (Comparable)vars.get(i);
                Comparable temp = (Comparable)other.vars.get(i);
                int result = me.compareTo(temp);
                if (result != 0)
                    return result;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
    
    public boolean equals(Object obj) {
        return compareTo(obj) == 0;
    }
    
    /**
     * XOR ignores element order, and a null element is skipped because its NullPointerException is
     * caught.
     */
    public int hashCode() {
        int code = 0;
        for (int i = 0; i < vars.size(); i++) {
            try {
                code ^= vars.get(i).hashCode();
            } catch (RuntimeException e) {}
        }
        return code;
    }
}
