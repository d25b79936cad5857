/*
 * Builds the Field tab of the firework view. A firing-field view fills the centre, and an east
 * panel holds a position selector in a scroll pane above a grid of icon tool buttons. Construction
 * points both the view and the selector at the firework's first firing field. Each button carries
 * a small inner action that passes a fixed value to the shared firing-field view, so panning,
 * zooming, rotating, tilting, aligning and mode switching all act on that one view. Buttons are
 * kept in a row-by-column array, and a SpringLayout pass turns that array into positions, with
 * all-empty rows becoming vertical gaps.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

/**
 * The FireworkViewFieldTab class handles the layout of the Field tab of the
 * FireworkView and its tool buttons
 */
public class FireworkViewFieldTab extends JPanel {

  /**
   * Row and column indexes into mToolButtons. Each ROW constant picks a row, and the constants
   * after it pick a column in that row, from 0 to 3.
   */
  private static final int PANROW = 0;
  private static final int PANLEFT = 0;
  private static final int PANUP = 1;
  private static final int PANDOWN = 2;
  private static final int PANRIGHT = 3;
  
  private static final int ZOOMROW = 1;
  private static final int ZOOMCENTER = 0;
  private static final int ZOOMIN = 1;
  private static final int ZOOMOUT = 2;
  private static final int ZOOMTOFIT = 3;
  
  /**
   * Rows 2 and 6 are never assigned, so they stay all null and become vertical gaps in the layout.
   */
  private static final int ARROWROW = 3;
  private static final int ARROW = 0;

  private static final int LINEROW = 4;
  private static final int LINE = 0;
  private static final int RECT = 1;
  private static final int OVAL = 2;
  private static final int POLYGON = 3;

  private static final int POLYLINEROW = 5;
  private static final int POLYLINE = 0;
  private static final int FILLRECT = 1;
  private static final int FILLOVAL = 2;
  private static final int FILLPOLYGON = 3;

  private static final int ROTATEROW = 7;
  private static final int ROTATELEFT = 0;
  private static final int ROTATERIGHT = 1;
  private static final int TILTLEFT = 2;
  private static final int TILTRIGHT = 3;

  private static final int SIDEALGNROW = 8;
  private static final int ALGNLEFT = 0;
  private static final int ALGNTOP = 1;
  private static final int ALGNRIGHT = 2;
  private static final int ALGNBOTTOM = 3;

  /**
   * This row fills only columns 2 and 3. Columns 0 and 1 stay null and are skipped when buttons
   * are placed.
   */
  private static final int CNTRALGNROW = 9;
  private static final int ALGNVERT = 2;
  private static final int ALGNHORZ = 3;

  /**
   * Supplies the firework whose first firing field is shown, and is handed on to the field view
   * and the selector.
   */
  private FireworkViewInterface mParent;
  /**
   * Shared target of every tool action, so all buttons act on this one view.
   */
  private FireworkFiringFieldView mFiringFieldView;
  /**
   * Created inside createEastPanel, so it is null until that method has run.
   */
  private FireworkPositionSelector mPositionSelector;
  /**
   * Ten rows by four columns. The row count must exceed the largest row constant (9), and the
   * layout loops assume exactly four columns.
   */
  private AbstractButton[][] mToolButtons = new AbstractButton[10][4];
  
  /**
   * Create a new FireworkViewFieldTab
   * 
   * @param parent the parent view
   */
  public FireworkViewFieldTab(FireworkViewInterface parent) {
    mParent = parent;
    init();
  }

  private void init() {
    setLayout(new BorderLayout());
    mFiringFieldView = new FireworkFiringFieldView(mParent);
    // The view and, further down, the position selector both use firing field index 0.
    mFiringFieldView.setFiringField(mParent.getFirework().getFiringFieldAt(0));
    mFiringFieldView.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6),
                                                                  BorderFactory.createLoweredBevelBorder()));
    add(mFiringFieldView, BorderLayout.CENTER);
    add(createEastPanel(), BorderLayout.EAST);
    // Must come after createEastPanel, because that is where mPositionSelector is created; called
    // earlier, the field would still be null.
    mPositionSelector.setPositionSet(mParent.getFirework().getFiringFieldAt(0));
  }

  /**
   * Builds the east panel and all of its SpringLayout constraints, and also sets mPositionSelector
   * as a side effect.
   */
  private JPanel createEastPanel() {
    SpringLayout sl = new SpringLayout();
    JPanel p = new JPanel(sl);
    
    mPositionSelector = new FireworkPositionSelector(mParent.getFirework());
    CustomScrollPane pane = new CustomScrollPane(mPositionSelector);
    p.add(pane);
    SpringLayout.Constraints cp, c1;
    cp = sl.getConstraints(pane);
    // Fixes the scroll pane's bottom edge at 100 pixels from the panel's top, and the tool grid
    // below is measured from that edge.
    cp.setConstraint(SpringLayout.SOUTH, Spring.constant(100));
    cp.setX(SpringLayoutHelper.HORZBORDERSPRING);
    cp.setY(SpringLayoutHelper.VERTBORDERSPRING);
    
    // getString throws MissingResourceException for a key missing from the bundle. An image
    // missing from the class path makes getResource return null, and ImageIcon cannot be built
    // from a null URL.
    ResourceBundle str = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
    ClassLoader cl = this.getClass().getClassLoader();
    URL url = cl.getResource("se/quamedex/pyromgr/client/rsrc/left.gif");
    // Pan amounts go to the view unchanged: here -0.5 horizontally and 0.0 vertically.
    mToolButtons[PANROW][PANLEFT] = new JButton(new PanAction(-0.5, 0.0,
        new ImageIcon(url)));
    mToolButtons[PANROW][PANLEFT].setToolTipText(str.getString("fieldBtnPanLeftTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/up.gif");
    mToolButtons[PANROW][PANUP] = new JButton(new PanAction(0.0, -0.5,
        new ImageIcon(url)));
    mToolButtons[PANROW][PANUP].setToolTipText(str.getString("fieldBtnPanUpTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/down.gif");
    mToolButtons[PANROW][PANDOWN] = new JButton(new PanAction(0.0, 0.5,
        new ImageIcon(url)));
    mToolButtons[PANROW][PANDOWN].setToolTipText(str.getString("fieldBtnPanDownTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/right.gif");
    mToolButtons[PANROW][PANRIGHT] = new JButton(new PanAction(0.5, 0.0,
        new ImageIcon(url)));
    mToolButtons[PANROW][PANRIGHT].setToolTipText(str.getString("fieldBtnPanRightTT"));
    
    // Only toggle buttons join this group, so at most one of the center, arrow and drawing modes
    // is selected at a time. The plain JButtons act once per click and hold no state.
    ButtonGroup userModeGroup = new ButtonGroup();
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/zoomin.gif");
    mToolButtons[ZOOMROW][ZOOMIN] = new JButton(
        new ZoomAction(0.5, new ImageIcon(url)));
    mToolButtons[ZOOMROW][ZOOMIN].setToolTipText(str.getString("fieldBtnZoomInTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/center.gif");
    mToolButtons[ZOOMROW][ZOOMCENTER] = new JToggleButton(
        new UserModeAction(FireworkFiringFieldView.USERMODE_CENTER, new ImageIcon(
            url)));
    mToolButtons[ZOOMROW][ZOOMCENTER].setToolTipText(str.getString("fieldBtnCenterTT"));
    userModeGroup.add(mToolButtons[ZOOMROW][ZOOMCENTER]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/zoomtofit.gif");
    mToolButtons[ZOOMROW][ZOOMTOFIT] = new JButton(
        new ZoomAction(-1.0, new ImageIcon(url)));
    mToolButtons[ZOOMROW][ZOOMTOFIT].setToolTipText(str.getString("fieldBtnZoomToFitTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/zoomout.gif");
    mToolButtons[ZOOMROW][ZOOMOUT] = new JButton(new ZoomAction(2.0,
        new ImageIcon(url)));
    mToolButtons[ZOOMROW][ZOOMOUT].setToolTipText(str.getString("fieldBtnZoomOutTT"));
    
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/arrow.gif");
    mToolButtons[ARROWROW][ARROW] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DEFAULT, new ImageIcon(url)));
    userModeGroup.add(mToolButtons[ARROWROW][ARROW]);
    mToolButtons[ARROWROW][ARROW].setToolTipText(str.getString("fieldBtnArrowTT"));
    
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/line.gif");
    mToolButtons[LINEROW][LINE] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWLINE, new ImageIcon(url)));
    mToolButtons[LINEROW][LINE].setToolTipText(str.getString("fieldBtnDrawLineTT"));
    // The drawing-mode buttons start disabled but still belong to the mode group.
    mToolButtons[LINEROW][LINE].setEnabled(false);
    userModeGroup.add(mToolButtons[LINEROW][LINE]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/rect.gif");
    mToolButtons[LINEROW][RECT] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWRECT, new ImageIcon(url)));
    mToolButtons[LINEROW][RECT].setToolTipText(str.getString("fieldBtnDrawRectTT"));
    mToolButtons[LINEROW][RECT].setEnabled(false);
    userModeGroup.add(mToolButtons[LINEROW][RECT]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/oval.gif");
    mToolButtons[LINEROW][OVAL] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWOVAL, new ImageIcon(url)));
    mToolButtons[LINEROW][OVAL].setToolTipText(str.getString("fieldBtnDrawOvalTT"));
    mToolButtons[LINEROW][OVAL].setEnabled(false);
    userModeGroup.add(mToolButtons[LINEROW][OVAL]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/polygon.gif");
    mToolButtons[LINEROW][POLYGON] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWPOLYGON, new ImageIcon(url)));
    mToolButtons[LINEROW][POLYGON].setToolTipText(str.getString("fieldBtnDrawPolygonTT"));
    mToolButtons[LINEROW][POLYGON].setEnabled(false);
    userModeGroup.add(mToolButtons[LINEROW][POLYGON]);

    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/polyline.gif");
    mToolButtons[POLYLINEROW][POLYLINE] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWPOLYLINE, new ImageIcon(url)));
    mToolButtons[POLYLINEROW][POLYLINE].setToolTipText(str.getString("fieldBtnDrawPolylineTT"));
    mToolButtons[POLYLINEROW][POLYLINE].setEnabled(false);
    userModeGroup.add(mToolButtons[POLYLINEROW][POLYLINE]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/rectfilled.gif");
    mToolButtons[POLYLINEROW][FILLRECT] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWFILLEDRECT, new ImageIcon(url)));
    mToolButtons[POLYLINEROW][FILLRECT].setToolTipText(str.getString("fieldBtnDrawFilledRectTT"));
    mToolButtons[POLYLINEROW][FILLRECT].setEnabled(false);
    userModeGroup.add(mToolButtons[POLYLINEROW][FILLRECT]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/ovalfilled.gif");
    mToolButtons[POLYLINEROW][FILLOVAL] = new JToggleButton(new UserModeAction(
        FireworkFiringFieldView.USERMODE_DRAWFILLEDOVAL, new ImageIcon(url)));
    mToolButtons[POLYLINEROW][FILLOVAL].setToolTipText(str.getString("fieldBtnDrawFilledOvalTT"));
    mToolButtons[POLYLINEROW][FILLOVAL].setEnabled(false);
    userModeGroup.add(mToolButtons[POLYLINEROW][FILLOVAL]);
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/polygonfilled.gif");
    mToolButtons[POLYLINEROW][FILLPOLYGON] = new JToggleButton(
        new UserModeAction(FireworkFiringFieldView.USERMODE_DRAWFILLEDPOLY,
            new ImageIcon(url)));
    mToolButtons[POLYLINEROW][FILLPOLYGON].setToolTipText(str.getString("fieldBtnDrawFilledPolygonTT"));
    mToolButtons[POLYLINEROW][FILLPOLYGON].setEnabled(false);
    userModeGroup.add(mToolButtons[POLYLINEROW][FILLPOLYGON]);

    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/lrotate.gif");
    // Rotation uses an integer amount, +90 for left and -90 for right. Tilt, below, uses a double
    // step of 5.0 in either direction.
    mToolButtons[ROTATEROW][ROTATELEFT] = new JButton(new RotateAction(90,
        new ImageIcon(url)));
    mToolButtons[ROTATEROW][ROTATELEFT].setToolTipText(str.getString("fieldBtnRotateLeftTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/rrotate.gif");
    mToolButtons[ROTATEROW][ROTATERIGHT] = new JButton(new RotateAction(-90,
        new ImageIcon(url)));
    mToolButtons[ROTATEROW][ROTATERIGHT].setToolTipText(str.getString("fieldBtnRotateRightTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/ltilt.gif");
    mToolButtons[ROTATEROW][TILTLEFT] = new JButton(new TiltAction(-5.0,
        new ImageIcon(url)));
    mToolButtons[ROTATEROW][TILTLEFT].setToolTipText(str.getString("fieldBtnTiltLeftTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/rtilt.gif");
    mToolButtons[ROTATEROW][TILTRIGHT] = new JButton(new TiltAction(5.0,
        new ImageIcon(url)));
    mToolButtons[ROTATEROW][TILTRIGHT].setToolTipText(str.getString("fieldBtnTiltRightTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/lalign.gif");
    mToolButtons[SIDEALGNROW][ALGNLEFT] = new JButton(new AlignAction(
        FireworkFiringFieldView.ALIGN_LEFT, new ImageIcon(url)));
    mToolButtons[SIDEALGNROW][ALGNLEFT].setToolTipText(str.getString("fieldBtnAlignLeftTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/talign.gif");
    mToolButtons[SIDEALGNROW][ALGNTOP] = new JButton(new AlignAction(
        FireworkFiringFieldView.ALIGN_TOP, new ImageIcon(url)));
    mToolButtons[SIDEALGNROW][ALGNTOP].setToolTipText(str.getString("fieldBtnAlignTopTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/ralign.gif");
    mToolButtons[SIDEALGNROW][ALGNRIGHT] = new JButton(new AlignAction(
        FireworkFiringFieldView.ALIGN_RIGHT, new ImageIcon(url)));
    mToolButtons[SIDEALGNROW][ALGNRIGHT].setToolTipText(str.getString("fieldBtnAlignRightTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/balign.gif");
    mToolButtons[SIDEALGNROW][ALGNBOTTOM] = new JButton(new AlignAction(
        FireworkFiringFieldView.ALIGN_BOTTOM, new ImageIcon(url)));
    mToolButtons[SIDEALGNROW][ALGNBOTTOM].setToolTipText(str.getString("fieldBtnAlignBottomTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/halign.gif");
    // Horizontal centering goes in column 3 and vertical centering in column 2, matching ALGNHORZ
    // and ALGNVERT.
    mToolButtons[CNTRALGNROW][ALGNHORZ] = new JButton(new AlignAction(
        FireworkFiringFieldView.ALIGN_HORIZONTALLY, new ImageIcon(url)));
    mToolButtons[CNTRALGNROW][ALGNHORZ].setToolTipText(str.getString("fieldBtnAlignHorizontalTT"));
    url = cl.getResource("se/quamedex/pyromgr/client/rsrc/valign.gif");
    mToolButtons[CNTRALGNROW][ALGNVERT] = new JButton(new AlignAction(
        FireworkFiringFieldView.ALIGN_VERTICALLY, new ImageIcon(url)));
    mToolButtons[CNTRALGNROW][ALGNVERT].setToolTipText(str.getString("fieldBtnAlignVerticalTT"));

    // setSelected only marks the arrow button as chosen in the group. It fires no ActionEvent, so
    // UserModeAction does not run here.
    mToolButtons[ARROWROW][0].setSelected(true);
    // Adds each non-null cell to the panel, row by row; empty cells get no component.
    for (int i = 0; i < mToolButtons.length; i++) {
      for (int j = 0; j < 4; j++) {
        if (mToolButtons[i][j] != null) {
          p.add(mToolButtons[i][j]);
        }
      }
    }

    SpringLayout.Constraints c;
    // Every column is spaced by the pan-left button's width plus the horizontal space, and every
    // row by its height. The grid therefore assumes all buttons match that one button's size.
    c = sl.getConstraints(mToolButtons[0][0]);
    Spring hSpring = c.getHeight();
    Spring wSpring = Spring.sum(c.getWidth(), SpringLayoutHelper.HORZSPACESPRING);
    
    Spring xSpring = SpringLayoutHelper.HORZBORDERSPRING;
    // Tool rows start one vertical border below the scroll pane's bottom edge.
    Spring ySpring = Spring.sum(cp.getConstraint(SpringLayout.SOUTH), SpringLayoutHelper.VERTBORDERSPRING);
    for (int i = 0; i < mToolButtons.length; i++) {
      // A row counts as empty when columns 0 and 3 hold the same reference and so do columns 1 and
      // 2. With distinct buttons that holds only when all four are null, as in rows 2 and 6. Row
      // 9, with nulls only in columns 0 and 1, fails the test and is laid out.
      if (mToolButtons[i][0] == mToolButtons[i][3]
          && mToolButtons[i][1] == mToolButtons[i][2]) {
        // an empty row leaves a gap of two vertical spaces
        ySpring = Spring
            .sum(ySpring, SpringLayoutHelper.VERTSPACESPRING);
        ySpring = Spring.sum(ySpring, SpringLayoutHelper.VERTSPACESPRING);

        continue;
      }
      for (int j = 0; j < 4; j++) {
        if (mToolButtons[i][j] == null)
          continue;
        mToolButtons[i][j].setMargin(new Insets(2, 2, 2, 2));
        c = sl.getConstraints(mToolButtons[i][j]);
        // Example: column j = 2 sits at the horizontal border plus 2 × (button width + horizontal
        // space).
        c.setX(Spring.sum(xSpring, SpringLayoutHelper.mulSpring(wSpring, j)));
        c.setY(ySpring);
      }
      // Moves down by one button height plus one vertical space for the next row.
      ySpring = Spring.sum(ySpring, hSpring);
      ySpring = Spring.sum(ySpring, SpringLayoutHelper.VERTSPACESPRING);
    }
    // Finds the first row with a column-3 button, which is row 0's pan-right button. The scroll
    // pane's width is set from that button's east edge plus HORZBORDERSPRINGNEG, so the pane's
    // width follows the grid.
    for (int i = 0; i < mToolButtons.length; i++) {
      if (mToolButtons[i][3] != null) {
        c = sl.getConstraints(mToolButtons[i][3]);
        cp.setWidth(Spring.sum(c.getConstraint(SpringLayout.EAST),
            SpringLayoutHelper.HORZBORDERSPRINGNEG));
        break;
      }
    }
    // The panel's east edge is the pane's east edge plus one horizontal border. Its south edge is
    // a spring with minimum and preferred 200 and maximum 20000.
    sl.getConstraints(p).setConstraint(SpringLayout.EAST,
        Spring.sum(cp.getConstraint(SpringLayout.EAST),
            SpringLayoutHelper.HORZBORDERSPRING));
    sl.getConstraints(p).setConstraint(SpringLayout.SOUTH, Spring.constant(200, 200, 20000));

    return p;
  }

  /**
   * Pans the view by a fixed amount per click; the buttons here use steps of 0.5 along one axis.
   */
  private class PanAction extends BaseAction {
    
    private double mXPan, mYPan;

    private PanAction(double xPan, double yPan, Icon icon) {
      super("", icon);
      mXPan = xPan;
      mYPan = yPan;  
    }
    /* (non-Javadoc)
     * @see se.quamedex.pyromgr.client.ui.BaseAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      mFiringFieldView.pan(mXPan, mYPan);
    }

  }

  /**
   * Switches the view to a fixed user mode; used by the toggle buttons of the mode group.
   */
  private class UserModeAction extends BaseAction {

    private int mUserMode;
  
    private UserModeAction(int userMode, Icon icon) {
      super("", icon);
      mUserMode = userMode;
    }
    /* (non-Javadoc)
     * @see se.quamedex.pyromgr.client.ui.BaseAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
      mFiringFieldView.setUserMode(mUserMode);
    }
    
  }

  /**
   * Zooms the view by a fixed factor per click, or switches it to zoom mode when the factor is
   * effectively zero.
   */
  private class ZoomAction extends BaseAction {

    private double mFactor;
    
    private ZoomAction(double factor, Icon icon) {
      super("", icon);
      mFactor = factor;
    }
    /* (non-Javadoc)
     * @see se.quamedex.pyromgr.client.ui.BaseAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      // A factor whose absolute value is at most 0.001 is treated as zero and puts the view in
      // zoom mode instead of zooming at once. Any larger factor, negative ones included, goes to
      // zoom.
      if (Math.abs(mFactor) > 0.001)
        mFiringFieldView.zoom(mFactor);
      else
        mFiringFieldView.setUserMode(FireworkFiringFieldView.USERMODE_ZOOM);
    }

  }

  /**
   * Rotates the view's current selection by a fixed integer amount per click.
   */
  private class RotateAction extends BaseAction {
    private int mAmount;
    
    private RotateAction(int amount, Icon icon) {
      super("", icon);
      mAmount = amount;
    }
    /* (non-Javadoc)
     * @see se.quamedex.pyromgr.client.ui.BaseAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      mFiringFieldView.rotateSelection(mAmount);
    }
  }

  /**
   * Tilts the view's current selection by a fixed angle step per click.
   */
  private class TiltAction extends BaseAction {
    private double mAngle;
    
    private TiltAction(double angle, Icon icon) {
      super("", icon);
      mAngle = angle;
    }
    /* (non-Javadoc)
     * @see se.quamedex.pyromgr.client.ui.BaseAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      mFiringFieldView.tiltSelection(mAngle);
    }
  }

  /**
   * Aligns the view's current selection using one of FireworkFiringFieldView's ALIGN_ constants.
   */
  private class AlignAction extends BaseAction {
    private int mType;
    
    private AlignAction(int type, Icon icon) {
      super("", icon);
      mType = type;
    }

    public void actionPerformed(ActionEvent e) {
      mFiringFieldView.alignSelection(mType);
    }
    
  }

}
