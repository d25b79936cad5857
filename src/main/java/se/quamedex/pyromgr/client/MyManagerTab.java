/*
 * Builds a tab panel holding one titled, bordered area with a read-only, headerless two-column
 * message table inside a scroll pane. The constructor installs a SpringLayout, and init places the
 * panel from createMessagesPanel and stretches it to the tab's edges. The title and column text
 * come from a resource bundle read once, when the class loads. The model supplies the columns and
 * cell values, while the table subclass fixes the narrow icon column, the cell types and the
 * alignment.
 */
package se.quamedex.pyromgr.client;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.util.HostInfo;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.SpringLayoutHelper;

@SuppressWarnings("serial")
public class MyManagerTab
	extends	JPanel
{
	/**
	 * Filled by the static block below; if a key is missing, getString throws
	 * MissingResourceException and class initialization fails.
	 */
	private static final String MSGS_TITLE;
	private static final String MSG_COL_HDR;
	
	/**
	 * Both stay null until the constructor's init call runs createMessagesPanel.
	 */
	private JPanel			mMessagesPanel 	= null;
	private MessageTable	mMsgTable		= null;
	
    static
    {
        // The bundle is picked by the user's locale preference at class-load time, so a later
        // locale change does not alter these two strings.
        ResourceBundle resources =
            ResourceBundle.getBundle("Pyro_Managerstrings",Preferences.getUserLocale());
        MSGS_TITLE		= resources.getString("mainTabMyManager_Messages");
        MSG_COL_HDR		= resources.getString("mainTabMyManager_Messages_Msg");
    }
	
    public MyManagerTab()
    {
        // init casts getLayout() to SpringLayout, so it depends on this layout being installed
        // first.
        super(new SpringLayout());
        init();
    }
    
    private void init()
    {
        SpringLayout    layout = (SpringLayout)this.getLayout();
        SpringLayout.Constraints    constraints;
            
        mMessagesPanel = createMessagesPanel();
        this.add(mMessagesPanel);
        constraints = layout.getConstraints(mMessagesPanel);
        // Constant springs with minimum 50, preferred 200 and unbounded maximum are set on the
        // east and south edges before the putConstraint calls below set those edges again relative
        // to the tab.
        constraints.setConstraint(SpringLayout.EAST,
            Spring.constant(50,200,Integer.MAX_VALUE));
        constraints.setConstraint(SpringLayout.SOUTH,
                Spring.constant(50,200,Integer.MAX_VALUE));        
        // Each edge is tied to the matching edge of this tab, so the panel resizes with it. East
        // and south use the NEG springs because they are measured from the tab's far sides.
        layout.putConstraint(
            SpringLayout.WEST,mMessagesPanel,SpringLayoutHelper.HORZBORDERSPRING,
            SpringLayout.WEST,this);
        layout.putConstraint(
            SpringLayout.EAST,mMessagesPanel,SpringLayoutHelper.HORZBORDERSPRINGNEG,
            SpringLayout.EAST,this);
        layout.putConstraint(
            SpringLayout.NORTH,mMessagesPanel,SpringLayoutHelper.VERTBORDERSPRING,
            SpringLayout.NORTH,this);
        layout.putConstraint(
            SpringLayout.SOUTH,mMessagesPanel,SpringLayoutHelper.VERTBORDERSPRINGNEG,
            SpringLayout.SOUTH,this);
    }

    private JPanel createMessagesPanel()
    {
        SpringLayout                layout = new SpringLayout();
        SpringLayout.Constraints    constraints;
        JPanel						panel = new JPanel(layout);
        
        int							inset; 
        
        CustomScrollPane			sp;
        
        mMsgTable = new MessageTable();
        sp = new CustomScrollPane(mMsgTable);
        sp.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(sp);
        
        constraints = layout.getConstraints(sp);
        constraints.setConstraint(SpringLayout.EAST,
                Spring.constant(50,150,Integer.MAX_VALUE));
        constraints.setConstraint(SpringLayout.SOUTH,
                Spring.constant(50,150,Integer.MAX_VALUE));        
        
        // On OS X the scroll pane sits 6 pixels in from every side: west at +6, east at panel east
        // −6, so it is 12 pixels narrower in total. Elsewhere it fills the panel.
        inset = HostInfo.isRunningOnOSX ? 6 : 0;
        layout.putConstraint(SpringLayout.NORTH, sp, inset, SpringLayout.NORTH, panel);
        layout.putConstraint(SpringLayout.WEST,  sp, inset, SpringLayout.WEST,  panel);
        layout.putConstraint(SpringLayout.EAST,  sp, -1 * inset, SpringLayout.EAST, panel);
        layout.putConstraint(SpringLayout.SOUTH, sp, -1 * inset, SpringLayout.SOUTH, panel);
        
        // The colon is appended here, so the bundle holds only the bare title.
        panel.setBorder(BorderFactory.createTitledBorder(MSGS_TITLE + ":")); 
        
        return panel;
    }    

    /**
     * The column count, column names and row count come from these overrides rather than from
     * DefaultTableModel's stored data.
     */
    private class MessageTableModel
		extends	DefaultTableModel
    {
        public int getColumnCount()
        {
            return 2;
        }
        
        public String getColumnName(int column)
        {
            // Column 0 is the icon column and gets a blank name; column 1 uses the localized
            // header.
            return column == 0 ? "" : MSG_COL_HDR;
        }
        
        public int getRowCount()
        {
            return 0;
        }
        
        public Object getValueAt(int idx, int column)
        {
            // Column 1 yields one fixed message for row 0 and another for any other row; every
            // other column gives an empty string.
            if (column == 1)
                return idx == 0 ? "UP3-142 Blue Peony is below order limit." : "The event \"Disney on Ice\" is not fully staffed.";
            else
                return "";
        }
    }    
    
    private class MessageTable
		extends	PMAbstractTable
    {
        private MessageTable()
        {
            super();
            
            TableColumn col;
            
            this.setModel(new MessageTableModel());
            // Setting the maximum width equal to the minimum pins column 0 at 20 pixels, so
            // resizing only widens the message column.
            col = this.getColumnModel().getColumn(0);
            col.setMinWidth(20);
            col.setMaxWidth(col.getMinWidth());
            // With the header removed, the model's column names are not displayed.
            this.setTableHeader(null);
        }

        public int getCellAlignment(int row, int col)
        {
            // The icon column is centered; other columns keep the superclass alignment.
            return col == 0 ? 
                    SwingConstants.CENTER : 
                    super.getCellAlignment(row, col);            
        }
            
        public int getCellType(int row, int col)
        {
            // Every column other than 0 is rendered as text.
            return col == 0 ?
                    CT_ICON : 
                    CT_TEXT;
        }
        
        public boolean isCellEditable(int row, int col)
        {
            // No cell can be edited, whatever the model holds.
            return false;
        }
    }    
}
