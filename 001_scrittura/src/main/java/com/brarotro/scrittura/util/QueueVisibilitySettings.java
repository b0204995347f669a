package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Holds information about the way visible columns are displayed.
 */
public class QueueVisibilitySettings implements Externalizable {

  public static final String MOVE_COLUMN_LEFT = "left";
  public static final String MOVE_COLUMN_RIGHT = "right";

  private static Category log = Category.getInstance(QueueVisibilitySettings.class);

  /**
   * VERSION_1
   */
  public static final int VERSION_1 = 1;
  
  /**
   * VERSION_2
   */
  public static final int VERSION_2 = 2;

  private Integer version;

  /**
   * Serial Version ID
   */
  private static final long serialVersionUID = 1L;

  /**
   * visibility
   */
  private TreeMap visibility;
  
/**
 * visibilityOrderByPosition
 */
private TreeMap visibilityOrderByPosition;

  /**
   * visibleColumns
   */
  private TreeMap visibleColumns;
  
  /**
   * optionalColumns
   */
  private TreeMap optionalColumns;
  
  /**
   * optionalVisibleColumnsNo
   */
  private int optionalVisibleColumnsNo;
  private int maxOptionalColumnsNo = Integer.MAX_VALUE;
  private boolean isMerged = false;
  
  /**
   * Constructor for reading the object back (Externalizable); other callers give maxOptionalColumnsNo.
   */
  public QueueVisibilitySettings() {
    initObject();
  }
  
/**
 * Constructor.
 * @param newMaxOptionalColumnsNo
 */
public QueueVisibilitySettings(int newMaxOptionalColumnsNo) {
  initObject();
  maxOptionalColumnsNo = newMaxOptionalColumnsNo;
}

/**
   * initialize the instance object
   */
  private void initObject() {
    visibility = new TreeMap();
    visibilityOrderByPosition = new TreeMap();
    visibleColumns = new TreeMap();
    optionalColumns = new TreeMap();
    optionalVisibleColumnsNo = 0;
    version = new Integer(VERSION_2);
  }


  // ---------------------------------------
  // Add a new column to visibility Map
  /**
   * Add a ColumnAttributes value to the queue visibility map.
   * @param columnKey
   *          the key which will identify that info
   * @param columnAttributes
   *          the ColumnAttributes object
   * @return the old ColumnAttributes member for the given key, if exists<code>null</code> otherwise
   */
  public ColumnAttributes put(ColumnKey columnKey, ColumnAttributes columnAttributes) {
    // Check input data for nulls
    if (columnKey == null || columnAttributes == null) {
      log.error("put: None of the input argument can be null: columnKey = '" + columnKey
          + "' columnAttributes = '" + columnAttributes + "'");
      return null;
    }
    
    // Sync the keys
    columnKey.setPosition(columnAttributes.getPosition());
    
    // The position index is keyed by position alone, so the entry under the replaced value's old
    // position is dropped before the new one is added; otherwise a re-put at a new position would
    // leave a stale entry behind.
    ColumnAttributes retval = (ColumnAttributes) this.visibility.put(columnKey, columnAttributes);
    if (retval != null) {
      Integer oldPosKey = new Integer(retval.getPosition());
      visibilityOrderByPosition.remove(oldPosKey);
    }
    Integer posKey = new Integer(columnAttributes.getPosition());
    visibilityOrderByPosition.put(posKey, columnAttributes);
    // Both caches are rebuilt lazily from the position index, so any change to the map must clear
    // them, or later reads return the old visible and optional sets.
    if (visibleColumns.size() > 0 || optionalColumns.size() > 0) resetColumnsCaches();
    return retval;
  }
  
  /**
   * Obtain the position of the Column
   * @param columnKey the column identifier
   * @return the column position or -1 for invalid column key
   */
  public int getPosition(ColumnKey columnKey) {
    if (!visibility.containsKey(columnKey)) return -1;
    return ((ColumnAttributes) visibility.get(columnKey)).getPosition();
  }
  
  /**
   * Switch the visible state of a column.
   * @param ck the column key
   * @return null for invalid key, the ColumnAttribute of the modified column otherwise
   * NB: we do not allow to hide the last visisble column (no matter it optional or mandatory)
   */
  public ColumnAttributes switchVisible(ColumnKey ck) {
    // Hiding is refused when this column is the only visible one, so at least one column stays
    // visible. Showing a hidden column is always allowed.
    boolean lastVisible = getVisibleColumns().size() == 1;
    ColumnAttributes ca = (ColumnAttributes) visibility.get(ck);
    if (ca != null && !(lastVisible && ca.isVisible())) {
      ca.setVisible(!ca.isVisible());
      resetColumnsCaches();  
    }
    return ca;
  }

  /**
   * Getter for property visibility.
   * 
   * @return Value of property visibility.
   */
  public TreeMap getVisibility() {
    return visibility;
  }

  // --------------------------------
  /**
   * Setter for property visibility.
   * Every entry is added through put(), so the position index is rebuilt.
   * 
   * @param newVisibility
   *          New value of property visibility.
   */
  public void setVisibility(TreeMap newVisibility) {
    initObject();
    if (newVisibility == null) return;
    Iterator iter = newVisibility.keySet().iterator();
    while (iter.hasNext()) {
      ColumnKey ck = (ColumnKey) iter.next();
      ColumnAttributes ca = (ColumnAttributes) newVisibility.get(ck);

      put(ck, ca);
    }
    isMerged = false;
  }

  /**
   * Update visibility settings after the end user moved a column next to
   * the neighbouring visible column.
   * 
   * @param columnKey
   *          the moved column
   * @param direction
   *          the direction where the column was moved. Allowed values are
   *          <code>MOVE_COLUMN_RIGHT</code> and <code>MOVE_COLUMN_LEFT</code>
   */
  public void updateVisibilitySettings(ColumnKey columnKey, String direction) {
    log.info("updateVisibilitySettings: columnKey = '" + columnKey + "' direction = '" + direction + "' ");
    if (!visibility.containsKey(columnKey)) return;
    if (!MOVE_COLUMN_RIGHT.equals(direction) && !MOVE_COLUMN_LEFT.equals(direction)) return;

    int currentColumnPos = getPosition(columnKey);
    // lastKey throws on an empty map. The containsKey check above makes sure at least one entry
    // exists first.
    int lastPos = ((Integer) this.visibilityOrderByPosition.lastKey()).intValue();
    if (currentColumnPos < 0 || currentColumnPos > lastPos
        || (currentColumnPos == 0 && MOVE_COLUMN_LEFT.equals(direction))
        || (currentColumnPos == lastPos && MOVE_COLUMN_RIGHT.equals(direction))) {
      return;
    }

    // find the moved column and its nearest visible neighbours
    ColumnAttributes[] attrs = new ColumnAttributes[this.visibilityOrderByPosition.size()];
    int index = 0;
    int currentColumnIndex = -1;
    int leftIndex = 0;
    int rightIndex = attrs.length - 1;
    Iterator it = this.visibilityOrderByPosition.values().iterator();
    while (it.hasNext()) {
      ColumnAttributes ca = (ColumnAttributes) it.next();
      attrs[index] = ca;
      // Only the first visible column after the moved one is taken as the right neighbour.
      // rightIndex keeps its starting value of the last index until one is found, so with no
      // visible column to the right the move goes to the end.
      if (currentColumnIndex != -1 && rightIndex == attrs.length - 1 && ca.isVisible()) {
        rightIndex = index;
      }
      if (ca.getColumnKey().equals(columnKey)) {
        currentColumnIndex = index;
      }
      // leftIndex ends as the last visible column before the moved one, and stays 0 when there is
      // none.
      if (currentColumnIndex == -1 && ca.isVisible()) {
        leftIndex = index;
      }
      ++index;
    }

    int currentColumnNextIndex = currentColumnIndex;
    if (MOVE_COLUMN_RIGHT.equals(direction)) {
      currentColumnNextIndex = rightIndex;
    } else if (MOVE_COLUMN_LEFT.equals(direction)) {
      currentColumnNextIndex = leftIndex;
    }
    this.updateVisibilitySettings(attrs, currentColumnIndex, currentColumnNextIndex);
  }

  /*
   * @param attrs all column attributes, ordered by position
   * @param movedColumnIndex index of the moved column inside attrs
   * @param movedColumnNewIndex new index of the moved column inside attrs
   */
  private void updateVisibilitySettings(ColumnAttributes[] attrs,
      int movedColumnIndex, int movedColumnNewIndex) {

    // shift the positions of the columns between the old and the new index
    if (movedColumnIndex < movedColumnNewIndex) {
      // Moving right: each column in the range takes the position of the one before it, and the
      // moved column takes the old position of the target. For example, positions 1,2,3 moving
      // index 0 to index 2 give 3,1,2.
      int pos = attrs[movedColumnNewIndex].getPosition();
      for (int i = movedColumnNewIndex; i >= movedColumnIndex + 1; i--){
        int prevIndex = i - 1;
        attrs[i].setPosition(attrs[prevIndex].getPosition());
      }
      attrs[movedColumnIndex].setPosition(pos);
    } else if (movedColumnIndex > movedColumnNewIndex) {
      // Moving left works the mirror way: each column takes the position of the next one, and the
      // moved column takes the target's old position.
      int pos = attrs[movedColumnNewIndex].getPosition();
      for (int i = movedColumnNewIndex; i < movedColumnIndex; i++) {
        int nextIndex = i + 1;
        attrs[i].setPosition(attrs[nextIndex].getPosition());
      }
      attrs[movedColumnIndex].setPosition(pos);
    } 

    // update QueueVisibilitySettings object with new column positions
    this.initObject();
    for (int i = 0; i < attrs.length; i++) {
      ColumnKey ck = new ColumnKey(attrs[i].getVarName());
      this.put(ck, attrs[i]);
    }
  }

  // -----------------------------------------------------------------------------------------------------
  /**
   * Overloaded method: takes as parameters the column position indexes instead of column keys.
   * 
   * @param movedVisibleColumnIndex
   *          The initial column index, inside <visible columns list>
   * @param movedVisibleColumnNewIndex
   *          The current column index, inside <visible columns list>
   */
  public void updateVisibilitySettings(String movedVisibleColumnIndex,
      String movedVisibleColumnNewIndex) {
    log.info("updateVisibilitySettings: movedVisibleColumnIndex = '"
        + movedVisibleColumnIndex + "' movedVisibleColumnNewIndex = '"
        + movedVisibleColumnNewIndex + "' ");
    int visibleColumnIndex = Integer.MIN_VALUE;
    int visibleColumnNewIndex = Integer.MIN_VALUE;

    // Check input
    try {
      visibleColumnIndex = Integer.parseInt(movedVisibleColumnIndex);
    } catch (NumberFormatException nfe) {
      log.error("updateVisibilitySettings: invalid column index movedVisibleColumnIndex = '"
              + movedVisibleColumnIndex + "'. Details: " + nfe.getMessage());
      return;
    }

    try {
      visibleColumnNewIndex = Integer.parseInt(movedVisibleColumnNewIndex);
    } catch (NumberFormatException nfe) {
      log.error("updateVisibilitySettings: invalid column index movedVisibleColumnNewIndex = '"
              + movedVisibleColumnNewIndex + "'. Details: " + nfe.getMessage());
      return;
    }

    // The indexes count visible columns only, as capped by maxOptionalColumnsNo, not all columns.
    int visibleColumnsNo = this.getVisibleColumnsNo();
    if (visibleColumnIndex < 0 || visibleColumnIndex >= visibleColumnsNo
        || visibleColumnNewIndex < 0 || visibleColumnNewIndex >= visibleColumnsNo) {
      log.error("updateVisibilitySettings: invalid column index: visibleColumnsNo = "
              + visibleColumnsNo + " movedVisibleColumnIndex = '"
              + movedVisibleColumnIndex + "' " + " movedVisibleColumnNewIndex = '"
              + movedVisibleColumnNewIndex + "' ");
      return;
    }

    if (visibleColumnIndex == visibleColumnNewIndex) {
      log.info("updateVisibilitySettings: invalid column index movedColumnNewIndex ==  movedColumnIndex");
      return;
    }

    // 1. Get the global position of the involved col attribs
    TreeMap visibleColumns = this.getVisibleColumns();
    int index = 0;
    ColumnAttributes ca1 = null;
    ColumnAttributes ca2 = null;
    Iterator it = visibleColumns.values().iterator();
    while (it.hasNext()) {
      ColumnAttributes ca = (ColumnAttributes) it.next();
      if (index == visibleColumnIndex) {
        ca1 = ca;
      }
      if (index == visibleColumnNewIndex) {
        ca2 = ca;
      }
      if (ca1 != null && ca2 != null) break;
      ++index;
    }

    // 2. Create an array of column attributes
    ColumnAttributes[] attrs = new ColumnAttributes[this.visibilityOrderByPosition.size()];
    index = 0;
    int globalColumnIndex = Integer.MIN_VALUE;
    int globalColumnNewIndex = Integer.MIN_VALUE;

    it = this.visibilityOrderByPosition.values().iterator();
    while (it.hasNext()) {
      ColumnAttributes ca = (ColumnAttributes) it.next();
      attrs[index] = ca;
      if (ca.equals(ca1)) {
        globalColumnIndex = index;
      }
      if (ca.equals(ca2)) {
        globalColumnNewIndex = index;
      }
      ++index;
    }

    if (globalColumnIndex == Integer.MIN_VALUE || globalColumnNewIndex == Integer.MIN_VALUE) {
      log.error("updateVisibilitySettings: INTERNAL ERROR! invalid column index: globalColumnIndex = " + 
          globalColumnIndex + " globalColumnNewIndex = '" + globalColumnNewIndex + "' ");
      return;
    }

    // 3. Update visibility settings
    this.updateVisibilitySettings(attrs, globalColumnIndex, globalColumnNewIndex);

  }

  // -----------------------------------------------------------------------------------------------------
  
  /**
   * Custom Externalizable read operation
   * @param in stream
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

    // Streams written without a leading version object fall back to VERSION_1. If the version read
    // is unknown, nothing is loaded and the maps stay as they were.
    version = new Integer(VERSION_1);
    
    Object stored = null;
    try {
      stored = in.readObject();
    } catch (Exception ex) {
      log.info("Warning: Missing version from the input stream. We will assume that is the default version.");
    }
    if (stored instanceof HashMap) {
      log.info("Warning: Missing version from the input stream. We will assume that is the default version.");
      loadVersionOne((HashMap) stored);
      return;
    }
    if (stored instanceof Integer) {
      version = (Integer) stored;
      log.info("Stored version is: " + version);
    }

    switch (version.intValue()) {
    case VERSION_1:
      handleVersionOne(in);
      break;
    case VERSION_2:
      handleVersionTwo(in);
      break;
    default:
      break;
    }
  }
  
  /**
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // This always writes VERSION_2 followed by the visibility TreeMap. readExternal expects
    // exactly this order.
    out.writeObject(new Integer(VERSION_2));
    out.writeObject(visibility);
  }

  /**
   * special handling of old way of storing visibility: Map
   * 
   * @param <code>in</code> input object stream
   */
  private void handleVersionOne(ObjectInput in) throws IOException, ClassNotFoundException {
    HashMap oldVisibility = null;
    try {
      oldVisibility = (HashMap) in.readObject();
    } catch (Exception ex) {
      throw new IOException("Cannot read visibility object: " + ex.getMessage());
    }
    loadVersionOne(oldVisibility);
  }

  /**
   * Fill the settings from a map stored in the VERSION_1 format.
   *
   * @param <code>oldVisibility</code> map of variable names to visibility flags
   */
  private void loadVersionOne(HashMap oldVisibility) {
    Set keys = oldVisibility.keySet();
    Iterator it = keys.iterator();
    // Entries read from the VERSION_1 format get positions in key order. They are added through
    // put, so the position index is filled as well.
    int position = 1;
    String name = null;
    boolean isVisible = false;
    ColumnAttributes colAtts = null;
    while (it.hasNext()) {
      name = (String) it.next();
      isVisible = ((Boolean) oldVisibility.get(name)).booleanValue();
      colAtts = new ColumnAttributes(name, name, position++, isVisible);
      this.put(new ColumnKey(name), colAtts);
    }

  }

  /**
   * special handling of the current way of storing visibility: TreeMap
   * 
   * @param <code>in</code> object input stream
   */
  private void handleVersionTwo(ObjectInput in) throws IOException, ClassNotFoundException {
    try {
      TreeMap newVisibility = (TreeMap) in.readObject();
      // setVisibility rebuilds the position index through put, which a plain assignment would not
      // do.
      setVisibility(newVisibility);
    } catch (Exception ex) {
      throw new IOException("Cannot read visibility object: " + ex.getMessage());
    }

  }

  /**
   * Store the version
   * 
   * @param <code>newVersion</code> the new version Note: No input validation.
   * MUST be used ONLY in clone ()
   */
  protected void setVersion(Integer newVersion) {
    if (newVersion == null) return;
    version = new Integer(newVersion.intValue());
  }

  /**
   * Set the current version.
   * 
   * @param int newVersion the new version.
   */
  protected void setVersion(int newVersion) {
    version = new Integer(newVersion);
  }
  
  /**
   * Obtain the version
   * 
   * @return the version
   */
  public int getVersion() {
    return version.intValue();
  }

  /**
   * Get the string representation of current properties
   * 
   * @return <code>String</code> buffer
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Iterator it = this.visibility.keySet().iterator();

    sb.append("---------- Visibility --------<br>");
    Object key = null;
    while (it.hasNext()) {
      key = it.next();
      sb.append(key).append('=').append(visibility.get(key)).append("<br>");
    }
    
    sb.append("------------------------------<br><br>");
    
    TreeMap myOptionalColumns = getOptionalColumns();
    it = myOptionalColumns.keySet().iterator();
    sb.append("---------- Optional Columns --------<br>");
    while (it.hasNext()) {
      key = it.next();
      sb.append(key).append('=').append(myOptionalColumns.get(key)).append("<br>");
    }
    
    sb.append("------------------------------------<br><br>");

    TreeMap myVisibleColumns = getVisibleColumns();
    it = myVisibleColumns.keySet().iterator();
    sb.append("---------- Visible Columns --------<br>");
    key = null;
    while (it.hasNext()) {
      key = it.next();
      sb.append(key).append('=').append(myVisibleColumns.get(key)).append("<br>");
    }
    
    sb.append("-----------------------------------<br><br>");

    return sb.toString();
  }

  /**
   * Get the visible columns
   * 
   * @return <code>TreeMap</code>
   */
  public TreeMap getVisibleColumns() {
    // An empty cache means it needs rebuilding. The cache is keyed by position, so iterating it
    // gives columns in display order.
    if (visibleColumns.size() > 0) return visibleColumns;
    if (visibilityOrderByPosition != null) {
      optionalVisibleColumnsNo = 0;
      Iterator it = this.visibilityOrderByPosition.keySet().iterator();
      while (it.hasNext()) {
        Object ck = it.next();
        ColumnAttributes ca = (ColumnAttributes) visibilityOrderByPosition.get(ck);
        if (ca.isVisible()) {
          if (ca.isOptional()) {
            ++optionalVisibleColumnsNo;
            // Optional visible columns beyond maxOptionalColumnsNo are counted but left out of the
            // visible set.
            if (optionalVisibleColumnsNo > this.getMaxOptionalColumnsNo()) continue;
          }
          visibleColumns.put(ck, ca);
        }
      }
    }
    
    return visibleColumns;
  }

  
  /**
   * Get the number of visible columns.
   * 
   * @return <code>int</code> the number of visible columns.
   */
  public int getVisibleColumnsNo() {
    return this.getVisibleColumns().size();
  }
  
  /**
   * Getter for property maxOptionalColumnsNo.
   * 
   * @return Value of property maxOptionalColumnsNo.
   */
  public int getMaxOptionalColumnsNo() {
    return maxOptionalColumnsNo;
  }
  
  /**
   * Get the optional columns
   * 
   * @return <code>TreeMap</code>
   */
  public TreeMap getOptionalColumns() {
    // An empty cache is rebuilt on every call, so it is never kept empty. This also recounts
    // optionalVisibleColumnsNo without the cap.
    if (optionalColumns.size() > 0) return optionalColumns;
    if (visibilityOrderByPosition == null) return optionalColumns;
      Object ck = null;
      ColumnAttributes ca = null;
      Iterator it = this.visibilityOrderByPosition.keySet().iterator();
      optionalVisibleColumnsNo = 0;
      while (it.hasNext()) {
        ck = it.next();
        ca = (ColumnAttributes) visibilityOrderByPosition.get(ck);
        if (ca.isOptional()) {
          optionalColumns.put(ck, ca);
          if (ca.isVisible()) ++optionalVisibleColumnsNo;
        }
      }

    return optionalColumns;
  }

  /**
   * Get the keys for visible columns
   * 
   * @return array of column keys
   */
  public ArrayList getVisibleColumnKeys() {
    // Returns null, not an empty list, when no column is visible.
    ArrayList retval = null;
    TreeMap visCols = this.getVisibleColumns();
    if (visCols != null && visCols.size() > 0) {
      retval = new ArrayList(visCols.size());
      Iterator it = visCols.values().iterator();
      while (it.hasNext()) {
        String key = ((ColumnAttributes) it.next()).getVarName();
        retval.add(key);
      }
    }
    return retval;
  }

  /**
   * Creates and returns a copy of this object.
   * <br>
   * NOTE: maxOptionalColumnsNo property is copied.
   * 
   * @return <code>QueueVisbilitySettings</code> clone of the initial object.
   */
  @Override
  public Object clone() {
    // The copy shares the ColumnAttributes objects with the original, because setVisibility only
    // re-puts the existing values.
    QueueVisibilitySettings retval = new QueueVisibilitySettings(this.getMaxOptionalColumnsNo());
    retval.setVisibility(this.getVisibility());
    retval.setVersion(this.getVersion());
    return retval;
  }

  /**
   * @return boolean -  false means we don't know if mergeWithQueueConfig (...) was called or not
   */
  public boolean isMergedWithQueueConfig() {
    return isMerged;
  }


  /**
   * Merge current visibilty settings with queue configurartion settings
   * @param qc -  the queue configuration
   */
  public void mergeWithQueueConfig(QueueConfig qc) {
    if (qc == null || qc.vars.size() == 0) return;
    TreeMap adminConfigVisibility = new TreeMap();
    for (int i = 0; i < qc.vars.size(); i++) {
      String varName = (String) qc.vars.get(i);
      Boolean isVisibleColumn = Boolean.TRUE;
      Boolean isMandatoryColumn = Boolean.FALSE;
      String labelName = null;
      // An entry with an empty label gets a name from the variable definition, or a red
      // placeholder when none exists. Such columns are visible and not mandatory by default.
      if (qc.labels.get(i).equals("")) { // labels are empty strings
        String baseName = VariableBaseName.getVariableBaseName(varName);
        VariableDefinition vdef = null;
        vdef = ProductFactory.getVariableDef(baseName);
        labelName = "<font color=red>No Name For: " + varName + "</font>";
        if (vdef != null) labelName = vdef.getVisibleName();
      } else {
        labelName = (String) qc.labels.get(i);
        isVisibleColumn = (Boolean) qc.visible.get(i);
        isMandatoryColumn = (Boolean) qc.mandatory.get(i);
      }
      ColumnKey colKey = new ColumnKey(varName, i);

      ColumnAttributes attrs = new ColumnAttributes(labelName, varName, i, 
          isVisibleColumn.booleanValue(), isMandatoryColumn.booleanValue());
      // The first entry for a key is kept and any later duplicate is ignored.
      if(!adminConfigVisibility.containsKey(colKey)) adminConfigVisibility.put(colKey, attrs);
      
    } // for

    //Check if stored user visibility setings contains all admin vavariables
    TreeMap userSettingsVisibility = getVisibility();
    TreeMap result = new TreeMap();
    Iterator columnKeys = userSettingsVisibility.keySet().iterator();
    while(columnKeys.hasNext()) {
      Object ck = columnKeys.next();
      // Settings the user stored for variables that are no longer configured are dropped.
      if (!adminConfigVisibility.containsKey(ck)) continue;
      ColumnAttributes adminConfigCA = (ColumnAttributes)((ColumnAttributes)
          adminConfigVisibility.get(ck)).clone();
      ColumnAttributes userSettingsCA = (ColumnAttributes)((ColumnAttributes)
          userSettingsVisibility.get(ck)).clone();
      // Mandatory configured columns override what the user stored. Otherwise the user's
      // visibility and position are kept, and only the label is refreshed.
      if(adminConfigCA.isMandatory()) {
        userSettingsCA.setMandatory(true);
        userSettingsCA.setVisible(adminConfigCA.isVisible());
      }
      
      userSettingsCA.setColumnName(adminConfigCA.getColumnName());
      
      if(adminConfigVisibility.containsKey(ck))
        adminConfigVisibility.remove(ck); // we use this Map for the rest of admim variables
      result.put(ck, userSettingsCA);
    }
    // Configured variables the user has no stored settings for are added with their configured
    // attributes.
    if(adminConfigVisibility.size() > 0) {
      Set usedPositions = new HashSet();
      int nextPosition = 0;
      Iterator userValues = result.values().iterator();
      while (userValues.hasNext()) {
        int pos = ((ColumnAttributes) userValues.next()).getPosition();
        usedPositions.add(new Integer(pos));
        nextPosition = Math.max(nextPosition, pos + 1);
      }
      Iterator adminValues = adminConfigVisibility.values().iterator();
      while (adminValues.hasNext()) {
        nextPosition = Math.max(nextPosition, ((ColumnAttributes) adminValues.next()).getPosition() + 1);
      }
      adminValues = adminConfigVisibility.values().iterator();
      while (adminValues.hasNext()) {
        ColumnAttributes adminCA = (ColumnAttributes) adminValues.next();
        if (usedPositions.contains(new Integer(adminCA.getPosition()))) adminCA.setPosition(nextPosition++);
      }
      result.putAll(adminConfigVisibility);
    }
    // setVisibility clears isMerged, so it is set again after the call.
    setVisibility(result);
    isMerged = true;
  }
  
  /**
   * Reset the columns caches.<br>
   *
   */
  public void resetColumnsCaches() {
    visibleColumns.clear();
    optionalColumns.clear();
  }
}
