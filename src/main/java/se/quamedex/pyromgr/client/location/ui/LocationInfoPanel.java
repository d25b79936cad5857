/*
 * Shows one location's name and path, plus its notes and those of its ancestors, in a read-only
 * styled text pane. Delete and Edit buttons send changes through the browser's connection to its
 * locations handler. The constructor runs init, which builds the SpringLayout and ends with
 * showLocation(null), so labels start blank and buttons disabled. showLocation fills the panel and
 * records the location that actionPerformed later acts on.
 */
package se.quamedex.pyromgr.client.location.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import se.quamedex.pyromgr.client.location.LocationBrowserInterface;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class LocationInfoPanel extends JPanel implements ActionListener
{
    /**
     * Caption and dialog texts are read once, when the class loads, from the Pyro_Managerstrings
     * bundle for the user's locale; a missing key makes class initialisation fail.
     */
    private final static String LOCPATH;
    private final static String DELLOC;
    private final static String GALLERY;
    private final static String CONFDELLOCATIONFMT;
    private final static String CONFDELLOCATIONTITLE;

    static
    {
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        DELLOC = bundle.getString("dellocation");
        LOCPATH = bundle.getString("showLocationAs");
        GALLERY = bundle.getString("locationGallery");
        CONFDELLOCATIONFMT = bundle.getString("confdellocation");
        CONFDELLOCATIONTITLE = bundle.getString("confdellocationtitle");
    }


    private LocationBrowserInterface mBrowser;

    private JLabel mNameLabel;
    private JLabel mPathLabel;
    private JTabbedPane mTabPane;
    private JTextPane   mNotePane;
    private JButton mBtnDelete;
    private JButton mBtnEdit;
    /**
     * Set only at the end of showLocation; while it is null both buttons are disabled, so
     * actionPerformed only dereferences it once a location has been shown.
     */
    private LocationInterface mCurrentLocation;

    public LocationInfoPanel(LocationBrowserInterface inBrowser)
    {
        mBrowser = inBrowser;
        init();
    }

    /**
     * Both buttons register this panel as their listener, and the source is matched by identity to
     * pick the action.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == mBtnDelete)
        {
            LocationInterface location = mCurrentLocation;

            // The confirmation text comes from formatting the bundle pattern with the location's
            // name; only a Yes answer leads to a commit.
            int deleteOrHideAnswer = JOptionPane.showConfirmDialog(this, se.quamedex.util.ui.StringBuilder.build(CONFDELLOCATIONFMT, location.getName()),
                CONFDELLOCATIONTITLE, JOptionPane.YES_NO_OPTION);
            if (deleteOrHideAnswer == JOptionPane.YES_OPTION)
            {
                // The deleted flag is set on the object returned by copy(), and that object is
                // committed, not mCurrentLocation itself.
                LocationInterface toDel = location.copy();
                toDel.setDeleted(true);
                mBrowser.getConnection().getLocationsHandler().commit(toDel);
            }

        }

        if (e.getSource() == mBtnEdit)
        {
            EditLocationDialog dialog = new EditLocationDialog(getBrowser().getConnection().getLocationsHandler(),
                mCurrentLocation);
            dialog.setVisible(true);
            // The dialog's result is read as soon as setVisible returns; a null result means
            // nothing is committed.
            LocationInterface location = dialog.getLocationObject();
            if (location != null)
            {
                getBrowser().getConnection().getLocationsHandler().commit(location);
            }
        }
    }

    private JPanel createGalleryPanel()
    {
        // The gallery tab gets an empty SpringLayout panel.
        return new JPanel(new SpringLayout());
    }

    private JPanel createNotesPanel()
    {
        SpringLayout layout = new SpringLayout();
        JPanel returnValue  = new JPanel(layout);

        // mNotePane is created here, so showLocation can only run after createNotesPanel, which
        // init arranges.
        mNotePane = new JTextPane();
        mNotePane.setEditable(false);

        CustomScrollPane noteScrollPane = new CustomScrollPane(mNotePane);
        noteScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

        returnValue.add(noteScrollPane);

        // "black" inherits from the shared default style, on which the SansSerif family is set.
        // "heading" (bold black) and "text" (dark gray) both derive from "black" and are looked up
        // by these names in showLocation.
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

        Style blackStyle = mNotePane.addStyle("black", defaultStyle);
        StyleConstants.setFontFamily(defaultStyle, "SansSerif");

        Style boldStyle = mNotePane.addStyle("heading", blackStyle);
        StyleConstants.setForeground(boldStyle, Color.black);
        StyleConstants.setBold(boldStyle, true);
        Style nameStyle = mNotePane.addStyle("text", blackStyle);
        StyleConstants.setForeground(nameStyle, Color.darkGray);

        SpringLayout.Constraints constraints = layout.getConstraints(noteScrollPane);
        constraints.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
        constraints.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));
        // The scroll pane's four edges are tied to the panel's edges with the helper's border
        // springs, negative ones for east and south, so it fills the tab minus a border.
        layout.putConstraint(SpringLayout.WEST, noteScrollPane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, returnValue);
        layout.putConstraint(SpringLayout.NORTH, noteScrollPane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, returnValue);
        layout.putConstraint(SpringLayout.EAST, noteScrollPane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, returnValue);
        layout.putConstraint(SpringLayout.SOUTH, noteScrollPane, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, returnValue);


        return returnValue;
    }


    public LocationBrowserInterface getBrowser()
    {
        return mBrowser;
    }

    private void init()
    {
        // Components are created and added first, then constrained. The button and tab constraints
        // refer to components made earlier, so the order of the blocks matters.
        SpringLayout layout = new SpringLayout();
        setLayout(layout);

        JLabel nameCaptionLabel = new JLabel(new StringBuffer().append(StringConstants.NAME)
            .append(" :").toString());
        // Name
        JLabel pathCaptionLabel = new JLabel(new StringBuffer().append(LOCPATH)
            .append(" :").toString());
        // Path

        // Add the added components
        add(nameCaptionLabel);
        add(pathCaptionLabel);

        Component[] components;

        SpringLayout.Constraints constraints;

        mNameLabel = new JLabel(" ");
        add(mNameLabel);
        mPathLabel = new JLabel(" ");
        add(mPathLabel);

        components = new Component[]{nameCaptionLabel, pathCaptionLabel};
        // Both captions go through makeSameWidth, and the name caption is anchored at the top-left
        // border springs.
        SpringLayoutHelper.makeSameWidth(layout, components, 2);
        constraints = layout.getConstraints(nameCaptionLabel);
        constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
        constraints.setY(SpringLayoutHelper.VERTBORDERSPRING);

        components = new Component[]{nameCaptionLabel, mNameLabel};
        // The returned bounds of the name row are used only for their bottom edge, which places
        // the path row.
        Rectangle nameAreaBounds = SpringLayoutHelper.layoutHorizontally(layout, components, 2, true);

        constraints = layout.getConstraints(pathCaptionLabel);
        constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
        // The path row's Y is a fixed value: the name row's bottom, worked out once here, plus
        // VERTSPACESPRING. It does not follow later changes in the name row's height.
        constraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)nameAreaBounds.getMaxY())));

        components = new Component[]{pathCaptionLabel, mPathLabel};
        // Layout again, in the new position of course :-)
        Rectangle pathAreaBounds = SpringLayoutHelper.layoutHorizontally(layout, components, 2, true);

        // Make the labels grow
        constraints = layout.getConstraints(mNameLabel);
        constraints.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
        constraints = layout.getConstraints(mPathLabel);
        constraints.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
        // Each value label starts HORZSPACESPRING right of its caption and ends at the panel's
        // east border, so long names and paths get the panel's full remaining width.
        layout.putConstraint(SpringLayout.WEST, mNameLabel, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, nameCaptionLabel);
        layout.putConstraint(SpringLayout.EAST, mNameLabel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.WEST, mPathLabel, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, pathCaptionLabel);
        layout.putConstraint(SpringLayout.EAST, mPathLabel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);

        // The buttons
        mBtnDelete = new JButton(new StringBuffer().append(DELLOC).append("...").toString());
        mBtnDelete.addActionListener(this);
        add(mBtnDelete);

        mBtnEdit = new JButton(StringConstants.EDIT);
        mBtnEdit.addActionListener(this);
        add(mBtnEdit);

        components = new Component[]{mBtnDelete, mBtnEdit};
        SpringLayoutHelper.makeSameWidth(layout, components, 2);
        // Delete is pinned to the bottom-left corner and Edit to the bottom-right, each inset by
        // the border springs.
        layout.putConstraint(SpringLayout.WEST, mBtnDelete, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.SOUTH, mBtnDelete, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, mBtnEdit, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, mBtnEdit, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, this);

        // Tab pane
        mTabPane = new JTabbedPane();
        mTabPane.add(StringConstants.NOTES, createNotesPanel());
        mTabPane.add(GALLERY, createGalleryPanel());
        add(mTabPane);

        constraints = layout.getConstraints(mTabPane);
        constraints.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
        constraints.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));
        layout.putConstraint(SpringLayout.WEST, mTabPane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, this);
        // The tab pane's top is a constant, 6 pixels below the path row's bottom as measured at
        // init. Its bottom sits VERTSPACESPRING above the delete button, so it takes the height
        // between the labels and the buttons.
        layout.putConstraint(SpringLayout.NORTH, mTabPane, Spring.constant((int)pathAreaBounds.getMaxY() + 6), SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, mTabPane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, mTabPane, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, mBtnDelete);

        // Called last, because it needs the labels, buttons and note pane to exist; it blanks the
        // labels and disables both buttons.
        showLocation(null);
    }

    /**
     * A null location blanks the labels, disables both buttons and clears the notes. Otherwise the
     * notes of the location and every noted ancestor are stacked, outermost first.
     */
    public void showLocation(LocationInterface inLocation)
    {
        setLabelText(mNameLabel, inLocation != null ? inLocation.getName() : " ");
        setLabelText(mPathLabel, inLocation != null ? inLocation.getPath() : " ");
        mBtnDelete.setEnabled(inLocation != null);
        mBtnEdit.setEnabled(inLocation != null);

        LocationInterface tempLocation = inLocation;
        mNotePane.setText("");
        if(tempLocation != null)
        {
            LinkedList locationQueue = new LinkedList();
            // A location without a note stays queued so the notes above it get headings.
            if(inLocation.getNote().length() == 0)
            {
                locationQueue.add(inLocation);
            }


            // Walks the parent chain upward and queues only locations whose note is non-empty, so
            // the queue runs from the selected location up to the root.
            while(tempLocation != null)
            {
                if(tempLocation.getNote().length() > 0)
                {
                locationQueue.add(tempLocation);
                }
                tempLocation = tempLocation.getParent();
            }


            // pos is the current end offset in the document; each insert advances it by exactly
            // the inserted length, so the name length plus one covers the heading's newline.
            int pos = 0;
            String key;
            // removeLast pops the most distant ancestor first. For example, C has no note, its
            // parent B has "b" and B's parent A has "a": the queue is [C, B, A]. The pane then
            // gets heading A, "a\n\n", heading B, "b\n\n", and C is skipped for its empty note. If
            // only C has a note "c", it gets no heading and ends with a single "\n".
            while(!locationQueue.isEmpty())
            {
                LocationInterface location = (LocationInterface)locationQueue.removeLast();

                if(location != null && location.getNote().length() > 0)
                {
                    try
                    {
                        key = "text";
                        // A heading is written unless this is the only note: it is the first
                        // insert and nothing remains queued.
                        if((pos > 0) || !locationQueue.isEmpty())
                        {

                            String heading = location.getName() + "\n";
                            mNotePane.getDocument().insertString(pos, heading, mNotePane.getStyle("heading"));
                            pos += location.getName().length() + 1;
                        }

                        // A single newline ends the last note, a blank line separates it from the
                        // next one.
                        String text = location.getNote() + (locationQueue.isEmpty() ? "\n" : "\n\n");
                        mNotePane.getDocument().insertString(pos, text, mNotePane.getStyle(key));
                        pos += text.length();
                    }
                    catch(Exception ex)
                    {
                    }


                }
            }
        }

        // Stored only after the display has been updated; this is the location the buttons act on.
        mCurrentLocation = inLocation;
    }

    private void setLabelText(JLabel inLabel, String inText)
    {
        // Null or empty text becomes a single space, the same text the labels are created with.
        inLabel.setText(inText != null && inText.length() > 0 ? inText : " ");
    }
}
