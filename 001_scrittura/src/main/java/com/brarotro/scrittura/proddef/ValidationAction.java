/*
 * Fixed set of three validation action constants, told apart by an int value: 1 for log and warn,
 * -1 for refuse and 0 for none.
 */
package com.brarotro.scrittura.proddef;

import java.io.Serializable;

/**
 * This class defines the avalailable validation action types.
 *
 */
public final class ValidationAction implements Serializable {

    public static final ValidationAction LOGANDWARN = new ValidationAction(1);
    public static final ValidationAction REFUSE = new ValidationAction( -1);
    public static final ValidationAction NONE = new ValidationAction(0);

    private int value;

    private ValidationAction(int newVal)
    {
        this.setValue(newVal);
    }

    public boolean equals(Object obj)
    {
        // Requires the exact class, so equality rests only on the int value, which is also what
        // hashCode uses.
        if (obj != null && (obj.getClass() == ValidationAction.class) &&
            (getValue() == ((ValidationAction)obj).getValue()))
        {
            return true;
        }
        return false;
    }

    public static ValidationAction fromString(String value)
    {
        // Matching is exact and case sensitive, so Refuse or an unknown word falls through to
        // NONE; a null argument throws NullPointerException.
        if (value.equals("logAndWarn"))
        {
            return LOGANDWARN;
        }
        else if (value.equals("refuse"))
        {
            return REFUSE;
        }
        else if (value.equals("none"))
        {
            return NONE;
        }
        else
        {
            return NONE;
        }
    }

    public int getValue()
    {
        return value;
    }

    public int hashCode()
    {
        Integer intg = new Integer(value);
        return intg.hashCode();
    }

    public void setValue(int newVal)
    {
        value = newVal;
    }

}
