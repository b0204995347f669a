package com.brarotro.scrittura.proddef;

import java.io.Serializable;

/**
 * Legality of a document: REQUIRED, ALLOWED or PROHIBITED.
 */
public final class Legality implements Serializable {
    /**
     * Value 1 means required, 0 allowed, -1 prohibited.
     */
    public static final Legality REQUIRED = new Legality(1);
    public static final Legality PROHIBITED = new Legality(-1);
    public static final Legality ALLOWED = new Legality(0);

    private int value;

    private Legality(int newVal) {
        setValue(newVal);
    }

    /**
     * overrides standard equals. Returns true is this class of object (Legality) and the values are the same. It does not compare pointers.
     */
    public boolean equals(Object obj) {
        // Compares by value, so a deserialized copy equals the constant it was made from; == does
        // not hold across deserialization.
        if (obj != null && obj.getClass() == Legality.class) {
            if (this.getValue() == (((Legality)obj).getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a legality string to the matching instance of this class.
     * If the value is unknown, returns ALLOWED
     */
    public static Legality fromString(String value) {
        // Matching is case-sensitive and a null value throws; any unrecognised string counts as
        // allowed.
        if (value.equals("required")) {
            return Legality.REQUIRED;
        } else if (value.equals("prohibited")) {
            return Legality.PROHIBITED;
        } else if (value.equals("allowed")) {
            return Legality.ALLOWED;
        } else {
            return Legality.ALLOWED;
        }
    }

    public int getValue() {
        return value;
    }


    /**
     * Overrides standard Object.hashCode().
     *
     */
    public int hashCode() {
        // Matches equals: equal values give equal hash codes.
        Integer intg = new Integer(value);
        return intg.hashCode();
    }

    /**
     * Public setter lets shared constants such as REQUIRED be changed for all users.
     */
    public void setValue(int newVal) {
        value = newVal;
    }

}
