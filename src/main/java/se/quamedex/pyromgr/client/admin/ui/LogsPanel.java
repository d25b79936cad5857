/*
 * A Swing panel lists server log entries in a table, newest first, with a Refresh button
 * underneath. add() keeps mLogEntries ordered by ascending log time. The table model reads that
 * list from its end, so row 0 is always the latest entry. Both add() and the model lock the list,
 * so an insert and a table read never interleave. The column headers and button text come from the
 * AdminStrings bundle in the user's locale, loaded once when the class is loaded.
 */
package se.quamedex.pyromgr.client.admin.ui;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.admin.ServerAccount;
import se.quamedex.pyromgr.client.admin.ServerLogEntry;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

class LogsPanel extends JPanel {
    private static final String[] COLUMNS;
    private static final String REFRESHBTN;
    private static final String UNKNOWN;

    static {
        // The bundle is read once per class load, so a later change of the user locale does not
        // relabel these columns.
        ResourceBundle s = ResourceBundle.getBundle("AdminStrings", Preferences.getUserLocale());
        COLUMNS = new String[5];
        COLUMNS[0] = s.getString("date");
        COLUMNS[1] = s.getString("time");
        COLUMNS[2] = s.getString("user");
        // The category header is the only label that comes from StringConstants rather than from
        // the AdminStrings bundle.
        COLUMNS[3] = StringConstants.CATEGORY;
        COLUMNS[4] = s.getString("logmsg");
        REFRESHBTN = s.getString("refresh");
        UNKNOWN = s.getString("unknown");
    }

    private AdministrationView mParent;
    private ArrayList mLogEntries;
    private LogsTable mTable;
    private JButton mBtnRefresh;

    public LogsPanel(AdministrationView parent) {
        super();
        mParent = parent;
        // 500 is only the initial capacity; the list grows past it as entries arrive.
        mLogEntries = new ArrayList(500);
        init();
    }

    private void init() {
        setLayout(new BorderLayout());

        mTable = new LogsTable();
        CustomScrollPane scroll = new CustomScrollPane(mTable);
        mTable.setScrollPane(scroll);
        // Adds a 6-pixel empty margin outside whatever border the scroll pane already draws.
        scroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6), scroll.getBorder()));
        add(scroll, BorderLayout.CENTER);

        mBtnRefresh = new JButton(new RefreshAction(REFRESHBTN));
        // The button starts disabled, and no code in this class enables it.
        mBtnRefresh.setEnabled(false);
        SpringLayout layout = new SpringLayout();
        JPanel p = new JPanel(layout);
        p.add(mBtnRefresh);
        // Pins the button's right edge to the panel's right edge, offset by the helper's negative
        // horizontal border spring.
        layout.putConstraint(SpringLayout.EAST, mBtnRefresh, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, p);
        // Makes the panel's height equal to the button height plus the vertical border spring, so
        // the bottom strip is only as tall as the button needs.
        layout.getConstraints(p).setConstraint(SpringLayout.SOUTH, Spring.sum(layout.getConstraints(mBtnRefresh).getHeight(), SpringLayoutHelper.VERTBORDERSPRING));
        add(p, BorderLayout.SOUTH);
    }

    /**
     * Inserts the entry so the list stays sorted by ascending getLogTime() and returns the new
     * size. With times [10,20,30], 25 is less than 30 and greater than 10, so the loop stops at
     * the 30 and gives [10,20,25,30]. A 5 goes to index 0. A 30 is not less than the newest, so it
     * is appended after the existing 30. A 10 is not greater than the oldest, so it goes in front
     * of the existing 10.
     */
    public int add(ServerLogEntry entry) {
        int retval = 0;
        synchronized (mLogEntries) {
            int size = mLogEntries.size();
            retval = size;
            if (size > 0) {
                ServerLogEntry oldest = (ServerLogEntry) mLogEntries.get(0);
                ServerLogEntry newest = (ServerLogEntry) mLogEntries.get(size - 1);
                if (entry.getLogTime() < newest.getLogTime()) {
                    if (entry.getLogTime() > oldest.getLogTime()) {
                        for (int i = 1; i < size; ++i) {
                            ServerLogEntry tmp = (ServerLogEntry) mLogEntries.get(i);
                            if (tmp.getLogTime() > entry.getLogTime()) {
                                mLogEntries.add(i, entry);
                                break;
                            }
                        }
                    } else {
                        mLogEntries.add(0, entry);
                    }
                } else {
                    mLogEntries.add(entry);
                }
            } else {
                mLogEntries.add(entry);
            }
            // The refresh is requested while the lock is still held, after the list already
            // contains the new entry.
            mTable.refresh(200);
            ++retval;
        }
        return retval;
    }

    private class LogsTable extends PMAbstractTable {

        /**
         * Sets fixed column widths. The date and time columns fit today's short-format date and
         * time padded with "ZZ" on each side. The user column fits its header, with a 70-pixel
         * minimum. The category column fits the text "Login Messages". The message column has no
         * limit, so it takes the remaining width.
         */
        private LogsTable() {
            super();
            setModel(new Model());
            TableColumnModel m = getColumnModel();
            FontMetrics f = getFontMetrics(getFont());
            String lol = "";
            TableColumn c;
            Date d = new Date();
            c = m.getColumn(0);
            lol = DateFormat.getDateInstance(DateFormat.SHORT, Preferences.getUserLocale()).format(d);
            c.setMinWidth(f.stringWidth("ZZ" + lol + "ZZ"));
            c.setMaxWidth(c.getMinWidth());
            c = m.getColumn(1);
            lol = DateFormat.getTimeInstance(DateFormat.SHORT, Preferences.getUserLocale()).format(d);
            c.setMinWidth(f.stringWidth("ZZ" + lol + "ZZ"));
            c.setMaxWidth(c.getMinWidth());
            c = m.getColumn(2);
            c.setMinWidth(f.stringWidth(COLUMNS[2]));
            if (c.getMinWidth() < 70) {
                c.setMinWidth(70);
            }
            c.setMaxWidth(c.getMinWidth());
            c = m.getColumn(3);
            c.setMinWidth(f.stringWidth("Login Messages"));
            c.setMaxWidth(c.getMinWidth());
        }

        /**
         * Centres the date, time, user and category columns; the message column keeps the
         * superclass alignment.
         */
        public int getCellAlignment(int row, int col) {
            if (col <= 3)
                return (SwingConstants.CENTER);
            else
                return (super.getCellAlignment(row, col));
        }

        /**
         * The tooltip shows the cell's own text, which works because the model returns a String
         * for every column.
         */
        public String getToolTipText(int row, int col) {
            return ((String) getValueAt(row, col));
        }
    }

    private class Model extends AbstractTableModel {
        /**
         * One Date object is reset and reused for every date and time cell the model formats.
         */
        private Date mDate = new Date();

        public Model() {
            super();
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public String getColumnName(int col) {
            return COLUMNS[col];
        }

        public int getRowCount() {
            synchronized (mLogEntries) {
                return (mLogEntries.size());
            }
        }

        public Object getValueAt(int row, int col) {
            ServerLogEntry e = null;
            synchronized (mLogEntries) {
                // Reverses the index, so with 4 entries row 0 reads index 3 (the newest) and row 3
                // reads index 0.
                e = (ServerLogEntry) mLogEntries.get(mLogEntries.size() - 1 - row);
            }
            long lval;
            switch (col) {
                case 0: // Date
                    // A log time of -1 gives an empty cell. Other values are in seconds and are
                    // scaled to milliseconds for Date, so 1000 becomes 1,000,000.
                    if ((lval = e.getLogTime()) == -1)
                        return ("");
                    lval *= 1000;
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Preferences.getUserLocale());
                    mDate.setTime(lval);
                    return (df.format(mDate));
                case 1: // Time
                    if ((lval = e.getLogTime()) == -1)
                        return ("");
                    lval *= 1000;
                    DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Preferences.getUserLocale());
                    mDate.setTime(lval);
                    return (tf.format(mDate));
                case 2: // User
                    // A user id of 0 gives an empty cell. Any other id is looked up through the
                    // parent view, and UNKNOWN is shown when no account matches.
                    if ((lval = e.getUser()) == 0)
                        return ("");
                    ServerAccount a = mParent.getAccount((int) lval);
                    return (a != null ? a.getUser() : UNKNOWN);
                case 3: // Category
                    // The category column is blank for every row.
                    return ("");
                case 4: // Message
                    return (e.getLocalizedMessage());
                default:
                    // Reached only for a column index outside 0–4.
                    return ("ERR!");
            }
        }
    }

    private class RefreshAction extends BaseAction {

        private RefreshAction(String name) {
            super(name);
        }

        /**
         * Only delegates to BaseAction; this class adds no refresh behaviour of its own.
         */
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
        }
    }
}
