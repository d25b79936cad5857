package se.quamedex.pyromgr.client.firework.ui;

import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import se.quamedex.pyromgr.client.firework.FireworkFiringField;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkListener;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkPositionListener;
import se.quamedex.pyromgr.client.firework.FireworkPositionSet;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;

/**
 * Table of firework positions with a fixed narrow checkbox column (column 0) and a name column
 * (column 1); the checkboxes show and edit membership in the current position set.
 */
public class FireworkPositionSelector extends PMAbstractTable implements FireworkListener, FireworkPositionListener, MouseListener {
  protected static final String[] COLUMNS;
  protected FireworkInterface mFirework;

  private FireworkPosition[] mPositions;
  protected boolean mShowAbbr;
  private FireworkPositionSet mCurrentPosSet;

  public FireworkPositionSelector(FireworkInterface firework) {
    this(firework, false);
  }

  public FireworkPositionSelector(FireworkInterface firework, boolean showAbbr) {
    super();

    mFirework = firework;
    mShowAbbr = showAbbr;
    // Registers for position add/remove/rename events so the cached position array can be dropped
    // and reloaded.
    mFirework.addFireworkListener(this);
    FireworkPosition[] existing = mFirework.getPositions(true);
    for (int i = 0; existing != null && i < existing.length; i++) {
      if (existing[i] != null) {
        existing[i].addPositionListener(this);
      }
    }

    setModel(new Model());
    // Column 0 holds only the checkbox, so its width is pinned to 20 by making max equal to min.
    TableColumn col = getColumnModel().getColumn(0);
    col.setMinWidth(20);
    col.setMaxWidth(col.getMinWidth());
  }
  /**
   * A pod was added to a rack on a position.
   */
  public void addedPod(FireworkPosition pos, FireworkPod pod) {
  }

  /**
   * A position rack was added to a position.
   */
  public void addedRack(FireworkPosition pos, FireworkRack rack) {
  }

  /**
   * A position was updated, change of name.
   */
  public void changedPositionName(FireworkPosition pos) {
    // Dropping the cached array makes the model fetch positions again on its next read, so the
    // renamed position's row shows its new name.
    mPositions = null;
    refresh(200);
  }

  /**
   * A position was updated, change of note.
   */
  public void changedPositionNote(FireworkPosition pos) {
  }

  /**
   * A field was added to the firework.
   */
  public void fieldAdded(FireworkFiringField newField) {
  }

  /**
   * A field was removed from the firework.
   */
  public void fieldRemoved(FireworkFiringField oldField) {
  }

  /**
   * The firework event was updated (only global changes).
   */
  public void fireworkUpdated() {
  }

  /**
   * An ignition was added to the firework.
   */
  public void ignitionAdded(int index, FireworkIgnition ign) {
  }

  /**
   * An ignition was removed from the firework.
   */
  public void ignitionDeleted(int index, FireworkIgnition ign) {
  }

  /**
   * A position was added to the firework.
   */
  public void positionAdded(FireworkPosition newPosition) {
    // The cache is cleared before refreshing so the new row count comes from a fresh getPositions
    // call.
    mPositions = null;
    if (newPosition != null) {
      // Listening to the new position lets its later renames reach changedPositionName.
      newPosition.addPositionListener(this);
    }

    refresh(200);
  }

  /**
   * A position was removed from the firework.
   */
  public void positionRemoved(FireworkPosition oldPosition) {
   mPositions = null;
   if (oldPosition != null) {
     // Detaching here stops rename events from a removed position from reaching this table.
     oldPosition.removePositionListener(this);
   }

   refresh(200);
  }

  /**
   * A pod was removed from a rack on a position.
   */
  public void removedPod(FireworkPosition pos, FireworkPod pod) {
  }

  /**
   * A position rack was removed from a position.
   */
  public void removedRack(FireworkPosition pos, FireworkRack rack) {
  }

  protected class Model extends AbstractTableModel {
    public int getColumnCount() {
      return COLUMNS.length;
    }

    public String getColumnName(int column) {
      return COLUMNS[column];
    }

    public int getRowCount() {
      // Positions are loaded lazily on first use; a null result from the firework gives an empty
      // table.
      if (mPositions == null) {
        mPositions = mFirework.getPositions(true);
      }
      return mPositions != null ? mPositions.length : 0;
    }

    public Object getValueAt(int row, int column) {
      if (mPositions == null) {
        mPositions = mFirework.getPositions(true);
      }
      // Assumes getRowCount has already been called so that row lies within the cached array.
      FireworkPosition pos = mPositions[row];
      if (pos == null) {
        return "NULL!";
      }
      switch (column) {
      // Column -1 is not a visible column; it returns the position object itself to callers that
      // ask for it.
      case -1:
        return pos;
      case 0:
        return " ";
      case 1:
        return mShowAbbr ? pos.getAbbrevation() : pos.getName();
      default:
        return "ERR!";
      }
    }
  }

  public int getCellAlignment(int row, int col) {
    return col == 0 ? SwingConstants.CENTER : super.getCellAlignment(row, col);
  }

  public boolean getBooleanValue(int row, int col) {
    // Uses the cached array directly, so it depends on the model having filled it first.
    FireworkPosition fp = mPositions[row];
    // With no position set assigned, every checkbox reads as unchecked.
    return ((mCurrentPosSet != null) && mCurrentPosSet.contains(fp));
  }

  public void setBooleanValue(int row, int col, boolean newValue) {
    FireworkPosition fp = mPositions[row];
    // With no position set assigned, toggling a checkbox has no effect.
    if (mCurrentPosSet == null) {
      return;
    }
    if (!newValue) {
      mCurrentPosSet.remove(fp);
    } else {
      mCurrentPosSet.add(fp);
    }
  }

  public int getCellType(int row, int col) {
    if (col == 0) {
      return CT_CHECKBOX;
    }
    return super.getCellType(row, col);
  }

  public String getToolTipText(int row, int col) {
    // Column 0 gives a single space and column 1 gives the name or abbreviation, so the cast to
    // String holds for both visible columns.
    return (String) getValueAt(row,col);
  }

  public boolean isCellEditable(int row, int col) {
    // The checkbox column is always editable; other columns defer to the base table.
    return (col != 0) ? super.isCellEditable(row, col) : true;
  }

  public void setPositionSet(FireworkPositionSet pset) {
    mCurrentPosSet = pset;
    refresh();
  }

  static {
    ResourceBundle rb = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
    // Column 0 has a blank header because it only carries the checkbox.
    COLUMNS = new String[2];
    COLUMNS[0] = " ";
    COLUMNS[1] = rb.getString("position");
  }

}
