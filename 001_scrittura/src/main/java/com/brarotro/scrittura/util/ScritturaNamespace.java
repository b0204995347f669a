/*
 * Resolves script variable names for a script interpreter. Values come from the interpreter's own
 * scopes, the current servlet request, a per-namespace cache, or the product instance, and changed
 * values can be written back. getVariable tries the inherited lookup first, then request-driven
 * special names, then myVars, then the product instance (generated values, a preloaded dataMap, or
 * a direct fetch). It overlays any pending edited string, caches non-null results, and wraps boxed
 * numbers as Primitive. When allowSet is true, setVariable keeps names the interpreter does not
 * already know in myVars. saveArrays later flattens myVars and arrayMap into one name-to-value map
 * and hands it to the product instance.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.prodinst.VariableImplDate;
import com.brarotro.scrittura.prodinst.VariableImplMoney;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.workflow.remote.AuditRollbackException;

import ipibsh.EvalError;
import ipibsh.NameSpace;
import ipibsh.Primitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Category;

final class ScritturaNamespace extends NameSpace {

  protected Category log = Category.getInstance(ScritturaNamespace.class);
  protected ProductInstanceLocal pi;
  protected PageContext pc;
  /**
   * When true, setVariable keeps names the interpreter does not already know in myVars, and
   * saveArrays writes them back; when false, saveArrays does nothing.
   */
  protected boolean allowSet;
  /**
   * Array values by variable name; the first array stored for a name is the one later lookups
   * return and the one saveArrays flattens.
   */
  protected HashMap arrayMap = new HashMap();
  /**
   * Values fetched or assigned during evaluation, by name; it acts as the lookup cache in
   * getVariable and as the source of scalar values in saveArrays.
   */
  protected HashMap myVars = new HashMap();
  private boolean useGenValues = false;
  private boolean isWordML = false;

  ScritturaNamespace(NameSpace parent, String name, ProductInstanceLocal inst,

      PageContext pc, boolean allowSet, boolean useGenValues, boolean isWordML)
      throws EvalError
  {
    super(parent, name);
    this.useGenValues = useGenValues;
    this.pi = inst;
    this.pc = pc;
    this.allowSet = allowSet;
    this.isWordML = isWordML;
  }

  /**
   * Re-entry guard: while a lookup is running, a nested call (for example through the overridden
   * getVariableImpl) skips all custom resolution and does a plain inherited lookup, which stops
   * the two methods from recursing into each other.
   */
  private int getVarDepth = 0;

  @Override
  public synchronized Object getVariable(String name, boolean recurse) throws EvalError {
    if (getVarDepth != 0) {
      return super.getVariableImpl(name, recurse);
    }
    getVarDepth++;
    try {
      Object obj = null;
      //we have to fetch the variable to know if there
      //is any obj with this name
      if (!name.equals("containsErrors")) {
        obj = super.getVariable(name, recurse);
      }
      if ((obj != null) && (obj != Primitive.VOID)) {
        return obj;
      }
      //single characters are literal values of array indices
      if (name.length() == 1) {
        // For example "3" yields Primitive 3, and a non-digit character is converted by
        // ArrayUtil.getIntForChar.
        return arrayIndexToInt(name);
      }
      if (pc != null) {
        // True whenever the errors attribute exists, however many entries it holds.
        if (name.equals("containsErrors")) {
          Object errs = pc.getRequest().getAttribute("errors");
          if (errs == null) {
            return new Primitive(false);
          } else {
            return new Primitive(true);
          }
        } else if (name.equals("errorMessages")) {
          ArrayList errs = (ArrayList)pc.getRequest().getAttribute("errors");
          if (errs == null) {
            return "";
          } else {
            // Each message gets a trailing break, so ["a","b"] becomes "a<br>b<br>".
            String errors = "";
            for (int e = 0; e < errs.size(); e++) {
              errors += (String)errs.get(e) + "<br>";
            }
            return errors;
          }
        } else if (name.equals("i1")) {
          String index = (String)pc.getRequest().getAttribute("index0");
          return arrayIndexToInt(index);
        } else if (name.equals("i2")) {
          String index = (String)pc.getRequest().getAttribute("index1");
          return arrayIndexToInt(index);
        } else if (name.equals("_i1")) {

          // Unlike i1/i2, these request attributes are already Integers and are returned
          // unwrapped.
          Integer index = (Integer)pc.getRequest().getAttribute("_index0");

          return index;
        } else if (name.equals("_i2")) {

          Integer index = (Integer)pc.getRequest().getAttribute("_index1");

          return index;
        }
      }
      // Every path below needs the product instance; without one the result is NULL rather than
      // VOID.
      if (pi == null) {
        log.error("No Product Instance to Evaluate!");
        return Primitive.NULL;
      }
      if ((obj != null) && (obj != Primitive.VOID)) {
        return obj;
      }
      //retrieve the product instance for use in dot-notation
      if (name.equals("pi")) {
        return pi;
      }
      //retrieve via saved hash
      if (myVars.containsKey(name)) {
        obj = myVars.get(name);
      } else {
        obj = null;
        //Otherwise, retrieve via ejb call.
        try {
          String newObj = null;
          // Generated values ignore both the request's dataMap and any pending edits.
          if (useGenValues) {
            obj = pi.getGenValue(name);
          } else {
            if (pc != null) {
              //a pending edited value for this name, if any, overrides the stored one
              Map newValMap = (Map)pc.getRequest().getAttribute("newValMap");
              if (newValMap != null) {
                newObj = (String)newValMap.get(name);
              }
            }
            obj = null;
            if (pc != null) {
              HashMap dataMap = (HashMap)pc.getRequest().getAttribute("dataMap");
              if (dataMap != null) {
                // With a dataMap present, a name missing from it stays null (later VOID) and is
                // not fetched from the product instance.
                obj = dataMap.get(name);
                if (obj != null) {
                  VariableData d = (VariableData)obj;
                  obj = d.value;
                }
              } else {
                log.warn("DataMap not found, but page context specified!  You should use <scrittura:preload/>");
                obj = pi.getValue(name);
              }
            } else {
              obj = pi.getValue(name);
            }

            // The edited string is converted to the stored value's type: Integer "7" becomes 7, a
            // Date goes through dateParser, and a Double goes through moneyParser with "," and
            // '.'. If parsing throws, the raw string is used. If the stored value is null or of
            // another type, the edit is ignored.
            if (newObj != null) {
              try {
                if (obj instanceof String) {
                  obj = newObj;
                }
                if (obj instanceof Integer) {
                  obj = new Integer(newObj);
                }
                if (obj instanceof Date) {
                  obj = VariableImplDate.dateParser(newObj, null);
                }
                if (obj instanceof Double) {
                  obj = VariableImplMoney.moneyParser(newObj, ",", '.');
                }

              } catch (Exception e) {
                obj = newObj;
              }
            }
          }
        } catch (AuditRollbackException e) {
          log.debug("Caught AuditRollbackException");
          // This EJBException is caught by the outer handler and reported to the interpreter as an
          // EvalError.
          throw new EJBException();
        } catch (EJBException e) {
          log.debug("Caught EJBException");
          throw e;
        }

        if (obj != null) {
          //only non-null values are cached
          myVars.put(name, obj);
        }
      }

      // VOID marks the name as unresolved; it is never cached.
      if (obj == null) {
        obj = Primitive.VOID;
      }

      if (obj.getClass().isArray()) {
        // Returning the instance stored first means script edits to elements land on the same
        // array that saveArrays reads.
        if (arrayMap.containsKey(name)) {
          obj = arrayMap.get(name);
        } else {
          arrayMap.put(name, obj);
        }
        Object[] ar = (Object[]) obj;
        if (ar.length > 1) {
          Object aro = ar[1];
          if (aro != null && aro.getClass().isArray()) {
          }
        }

      }
      // Boxed wrappers become interpreter Primitives; other Number subclasses are wrapped at the
      // end, and strings, dates and arrays are returned as they are.
      if (obj instanceof Integer) {
        obj = new Primitive((Integer) obj);
        return obj;
      } else if (obj instanceof Boolean) {
        obj = new Primitive((Boolean) obj);
        return obj;
      } else if (obj instanceof Byte) {
        obj = new Primitive((Byte) obj);
        return obj;
      } else if (obj instanceof Character) {
        obj = new Primitive((Character) obj);
        return obj;
      } else if (obj instanceof Long) {
        obj = new Primitive((Long) obj);
        return obj;
      } else if (obj instanceof Float) {
        obj = new Primitive((Float) obj);
        return obj;
      } else if (obj instanceof Double) {
        obj = new Primitive((Double) obj);
        return obj;
      } else if (obj instanceof Short) {
        obj = new Primitive((Short) obj);
        return obj;
      }
      if (obj instanceof Number) {
        obj = new Primitive((Number) obj);
      }
      return obj;
    } catch (EJBException e) {
      log.debug("Catch EJBException");
      throw new EvalError("EJB Exception");

    } catch (Exception e) {
      log.error("Exception in getVariable: " + e.getMessage());
      log.debug("Exception in getVariable: " + e.getMessage(), e);
    } finally {
      // Decremented in finally so a thrown exception cannot leave the guard set and disable custom
      // lookup for later calls.
      getVarDepth--;
    }
    return Primitive.VOID;
  }

  @Override
  public void setVariable(String name, Object val) throws EvalError {
    // The inherited getVariableImpl is called directly, so myVars is not consulted here.
    Object obj = super.getVariableImpl(name, true);
    if ((obj == null || obj == Primitive.VOID) && allowSet) {
      try {
        myVars.put(name, val);
      } catch (Exception e) {
        throw new EvalError(e.getMessage());
      }
    } else {
      super.setVariable(name, val);
    }

  }

  /**
   * Builds one map holding the reference id, the version as a string, every scalar in myVars and
   * every array element under an indexed name, then writes it in a single call.
   */
  public void saveArrays() throws EvalError {
    if (!allowSet) {
      return;
    }
    try {
      HashMap map = new HashMap();
      map.put("CommonReferenceID", pi.getCommonRefId());
      map.put("ProductInstanceVersion", Integer.toString(pi.getVersion()));
      Set keys = myVars.keySet();

      for (Iterator k = keys.iterator(); k.hasNext(); ) {
        String name = (String) k.next();
        Object obj = myVars.get(name);
        // Arrays are emitted element by element from arrayMap below; single-character names are
        // index literals, not data.
        if (!obj.getClass().isArray() && name.length() != 1) {
          map.put(name, obj);
        }
      }

      keys = arrayMap.keySet();
      for (Iterator k = keys.iterator(); k.hasNext(); ) {
        String name = (String) k.next();
        Object obj[] = (Object[]) arrayMap.get(name);
        boolean isAlpha = false;
        boolean isAlpha2 = false;
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        try {
          // A base that parses as an integer means numeric indices. A non-numeric base, or a
          // lookup failure, means letter indices; for the second dimension an empty base also
          // means letters.
          String base1 = pi.getVarBase(name, 1);
          Integer.parseInt(base1);
          isAlpha = false;
        } catch (Exception e) {
          isAlpha = true;
        }
        try {
          String base2 = pi.getVarBase(name, 2);
          if (!base2.equals("")) {
            Integer.parseInt(base2);
            isAlpha2 = false;
          } else {
            isAlpha2 = true;
          }
        } catch (Exception e) {
          isAlpha2 = true;
        }

        for (int i = 0; i < obj.length; i++) {
          String varName;
          if (isAlpha) {
            // For "rate" with letter indices, element 1 becomes "rate[B]", otherwise "rate[1]"; a
            // nested element 0 becomes "rate[B][0]". Letters cover indices 0 to 25 only, and a
            // higher index makes substring throw, which surfaces as an EvalError.
            varName = name + "[" + alphabet.substring(i, i + 1) + "]";
          } else {
            varName = name + "[" + i + "]";
          }
          // Null elements are left out of the map.
          if (obj[i] != null) {
            if (obj[i].getClass().isArray()) {
              Object[] subObj = (Object[]) obj[i];
              for (int j = 0; j < subObj.length; j++) {
                String subVarName;
                if (isAlpha2) {
                  subVarName = varName + "[" + alphabet.substring(j, j + 1) + "]";
                } else {
                  subVarName = varName + "[" + j + "]";
                }
                if (subObj[j] != null) {
                  map.put(subVarName, subObj[j]);
                }
              }
            } else {
              map.put(varName, obj[i]);
            }
          }
        }
      }
      if (pc != null) {
        pi.setValuesFromObjectMap(map, true);
      } else {
        pi.setValuesFromObjectMap(map, false);
      }
    } catch (EJBException e) {
      throw e;
    } catch (Exception e) {
      throw new EvalError(e.getMessage());
    }
  }

  /**
   * Looks in {@link #myVars} first and, if the name is there, resolves it
   * through {@link #getVariable}; otherwise falls back to the normal
   * {@link NameSpace#getVariableImpl} lookup.
   */
  @Override
  protected Object getVariableImpl(String name, boolean recurse) throws EvalError {
    // Reached from inside getVariable, the depth guard turns this call into a plain inherited
    // lookup.
    if (myVars.containsKey(name)) {
      return getVariable(name, recurse);
    } else {
      //Otherwise, try normal lookup
      return super.getVariableImpl(name, recurse);
    }

  }

  /**
   * A null index maps to -1, a numeric string is parsed, and anything else goes through
   * ArrayUtil.getIntForChar.
   */
  private Primitive arrayIndexToInt(String index) {
    if (index == null) {
      index = "-1";
    }
    int val = -1;
    try {
      val = Integer.parseInt(index);
    } catch (Exception e) {
      val = com.brarotro.scrittura.util.ArrayUtil.getIntForChar(index);
    }
    return new Primitive(new Integer(val));
  }

}
