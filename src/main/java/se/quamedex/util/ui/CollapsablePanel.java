package se.quamedex.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.util.SpringLayoutHelper;

/**
 * A panel that can expand and collapse vertically using the SpringLayout layout manager.
 * The component that gets collapsed is set with setBoundaryComponent().
 * The panel gets a label in a fixed position at the North boundary.
 */
public class CollapsablePanel extends JPanel {

  private JLabel mPanelHdrLabel;
  private Component mBottomCmp;
  private boolean mIsCollapsed = false;

/**
 *  @param text The label text for the panel.
 *  For best result the component that gets set to be the boundary
 *  component should have SpringLayout.Constraints for its West and
 *  East sides set like this (where comp is the component):
 *    springLayout.putConstraint(SpringLayout.WEST, comp, 0, SpringLayout.WEST, panel);
 *    springLayout.putConstraint(SpringLayout.EAST, comp, 0, SpringLayout.EAST, panel);
 *  Please note that these constraints are not set by the CollapsablePanel but can optionally
 *  be set by the user.
 */
  public CollapsablePanel(String text) {
    super(new SpringLayout());
    init(text);
  }

  protected Spring getMinX() {
    SpringLayout.Constraints lc = ((SpringLayout)getLayout()).getConstraints(mPanelHdrLabel);
    // Takes a snapshot of the label's current X as a fixed spring, so later changes to the label
    // position are not tracked.
    return Spring.constant(lc.getX().getValue());
  }

  protected Spring getMinY() {
    SpringLayout.Constraints lc = ((SpringLayout)getLayout()).getConstraints(mPanelHdrLabel);
    // The content area starts one vertical spacing below the label's South edge, so the value
    // follows the label as it is laid out.
    return Spring.sum(SpringLayoutHelper.VERTSPACESPRING, lc.getConstraint(SpringLayout.SOUTH));
  }

  private void init(String text) {
    SpringLayout springLayout = (SpringLayout)getLayout();

    mPanelHdrLabel = new JLabel(" " + text);
    mPanelHdrLabel.setBackground(Color.blue);
    mPanelHdrLabel.setForeground(Color.white);
    mPanelHdrLabel.setOpaque(true);
    mPanelHdrLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double click toggles the panel, while popup-trigger clicks are ignored.
        if (!e.isPopupTrigger() && e.getClickCount() == 2)
          toggle();
      }
    });
    add(mPanelHdrLabel);

    SpringLayout.Constraints lc = springLayout.getConstraints(mPanelHdrLabel);
    // The label's width spring is between 75 and 20000, with 250 preferred. The EAST constraint
    // set below then attaches the label to the panel edge.
    lc.setConstraint(SpringLayout.EAST, Spring.constant(75, 250, 20000));

    springLayout.putConstraint(SpringLayout.WEST, mPanelHdrLabel, 0, SpringLayout.WEST, this);
    springLayout.putConstraint(SpringLayout.EAST, mPanelHdrLabel, 0, SpringLayout.EAST, this);
  }

  /**
   * Sets the component whose South edge bounds the panel when it is expanded.
   */
  protected void setBoundaryComponent(Component comp) {
    mBottomCmp = comp;
    // A panel that is currently expanded is marked collapsed and toggled back, so the South edge
    // is rebound to the new component. A panel that is currently collapsed keeps its bound to the
    // label.
    if (!mIsCollapsed) {
      mIsCollapsed = true;
      toggle();
    }
  }

  private void toggle() {
    SpringLayout springLayout = (SpringLayout)getLayout();
    // When collapsing, the panel's bottom is bound to the label. When expanding without a boundary
    // component, the constraint is left unchanged but the flag still flips.
    if (!mIsCollapsed)
      springLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, mPanelHdrLabel);
    else if (mBottomCmp != null)
      springLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, mBottomCmp);

    mIsCollapsed = !mIsCollapsed;
  }
}
