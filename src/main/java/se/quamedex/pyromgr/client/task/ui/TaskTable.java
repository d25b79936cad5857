/*
 * Shows one bordered row per task, each row holding a description label over a progress bar,
 * stacked top to bottom with SpringLayout. The table registers with a task handler, and its
 * taskAdded and taskRemoved callbacks create or drop TaskEntry rows. A map from task to row finds
 * the row to remove. A doubly linked list through each row's prev and next decides the chaining:
 * each row's top hangs below the previous row, and the panel's bottom follows the tail. The map
 * also serves as the lock for every list and constraint change, including the deferred revalidate,
 * and each row updates itself from its own task's events.
 */
package se.quamedex.pyromgr.client.task.ui;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.pyromgr.client.task.TaskHandlerInterface;
import se.quamedex.pyromgr.client.task.TaskHandlerListener;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskListener;
import se.quamedex.util.SpringLayoutHelper;

public class TaskTable extends JPanel implements TaskHandlerListener
{
    /**
     * Short aliases for SpringLayout's edge names; these strings equal SpringLayout.NORTH, EAST,
     * SOUTH and WEST.
     */
    private static final String N = "North";

    private static final String E = "East";

    private static final String S = "South";

    private static final String W = "West";

    /**
     * Width spring shared by every row: minimum 100, preferred 350, no upper bound.
     */
    private static final Spring ENTRYWIDTH = Spring.constant(100, 350, Integer.MAX_VALUE);

    private static final Spring VSPACE = SpringLayoutHelper.VERTSPACESPRING;

    private TaskHandlerInterface mTaskHandler;

    /**
     * Raw map from TaskInterface to its TaskEntry. It is also the monitor held while the row list
     * or the layout constraints change.
     */
    private HashMap mEntryMap;

    /**
     * Head and tail of the row list in insertion order. Both are null exactly when the table has
     * no rows.
     */
    private TaskTable.TaskEntry mHead;

    private TaskTable.TaskEntry mTail;

    // *****************************************************************************

    public TaskTable(TaskHandlerInterface handler)
    {
        super();
        mTaskHandler = handler;
        handler.addTaskHandlerListener(this);
        init();
    }

    // *****************************************************************************

    private void init()
    {
        // setup layout
        SpringLayout layout = new SpringLayout();
        setLayout(layout);

        // constrain the panel's width and height
        layout.getConstraints(this).setConstraint(E, Spring.constant(100, 350, Integer.MAX_VALUE));

        // A starting height of 50 that lasts only until the first taskAdded ties the panel's South
        // to a row.
        layout.getConstraints(this).setConstraint(S, Spring.constant(50, 50, Integer.MAX_VALUE));

        // Initial capacity 32.
        mEntryMap = new HashMap(32);
    }

    // *****************************************************************************

    private void refresh()
    {
        // getGraphics returns null while the panel is not displayable, so nothing is queued until
        // it is shown.
        Graphics g = getGraphics();
        final HashMap map = mEntryMap;
        if (g != null)
        {
            // Callbacks can arrive off the event thread, so revalidate and repaint are deferred to
            // it. They lock the map so layout does not run while add or remove is rewiring
            // constraints.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    synchronized (map)
                    {
                        revalidate();
                        repaint();
                    }
                }
            });
        }
    }

    // *****************************************************************************

    public void taskAdded(TaskInterface task)
    {
        synchronized (mEntryMap)
        {
            // The row is built inside the lock, and its constructor registers it as a listener on
            // the task.
            final TaskTable.TaskEntry entry = new TaskTable.TaskEntry(task);
            add(entry);

            // We say that every new entry to the table is ENTRYWIDTH, though
            // not necessarily that width by the time it is displayed
            SpringLayout layout = ((SpringLayout) getLayout());
            layout.getConstraints(entry).setConstraint(E, ENTRYWIDTH);

            // W & E attached to table
            layout.putConstraint(W, entry, SpringLayoutHelper.HORZBORDERSPRING, W, this);
            // The left and right edges follow the table's edges through the helper's border
            // springs, so rows stretch with the panel.
            layout.putConstraint(E, entry, SpringLayoutHelper.HORZBORDERSPRINGNEG, E, this);

            // A second taskAdded for the same task replaces the map value, but the earlier row
            // stays in the list and on screen.
            mEntryMap.put(task, entry);

            if (mTail != null)
            {
                // Put below
                layout.putConstraint(N, entry, VSPACE, S, mTail);
                // Appending: the first task's row hangs VSPACE below the panel top. The second
                // hangs VSPACE below the first row's South, and the tail moves to it.
                mTail.next = entry;
                entry.prev = mTail;
                mTail = entry;
            }
            else
            {
                // First
                layout.putConstraint(N, entry, VSPACE, N, this);
                // An empty list gets its first row as both head and tail.
                mTail = entry;
                mHead = entry;
            }
            // update S
            layout.putConstraint(S, this, SpringLayoutHelper.VERTBORDERSPRING, S, mTail);
        }
        // Called after the lock is released, so the queued revalidate runs against finished
        // constraints.
        refresh();
    }

    // *****************************************************************************

    public void taskRemoved(TaskInterface task)
    {
        // An unknown task yields null from remove and leaves the table unchanged, apart from the
        // refresh.
        synchronized (mEntryMap)
        {
            // find the entry for the task and drop it from the map
            final TaskTable.TaskEntry theEntry = (TaskTable.TaskEntry) mEntryMap.remove(task);
            if (theEntry != null)
            {
                SpringLayout layout = (SpringLayout) getLayout();

                // 1. Remove the entry from the layout and map
                if (theEntry == mHead)
                {
                    // Removing the head: the next row becomes head and is re-anchored to the panel
                    // top. If there is no next row, the list becomes empty.
                    mHead = theEntry.next;
                    if (theEntry.next != null)
                    {
                        layout.putConstraint(N, mHead, VSPACE, N, this);
                        mHead.prev = null;
                    }
                    else
                    // no more entries
                    {
                        mTail = null;
                        mHead = null;
                    }
                }
                else if (theEntry == mHead || theEntry == mTail)
                {
                    // Removing the tail: its predecessor becomes tail. No North constraint
                    // changes, since nothing hangs below the removed row.
                    mTail = theEntry.prev;
                    theEntry.prev.next = null;
                }
                else
                // somewhere beyond head, but not tail
                {
                    // Removing a middle row: its successor is re-hung below its predecessor,
                    // closing the gap, and both links skip the removed row.
                    layout.putConstraint(N, theEntry.next, VSPACE, S, theEntry.prev);
                    theEntry.prev.next = theEntry.next;
                    theEntry.next.prev = theEntry.prev;
                }

                // The panel's bottom follows the new tail, so its height shrinks by one row.
                if (mTail != null)
                {
                    layout.putConstraint(S, this, SpringLayoutHelper.VERTBORDERSPRING, S, mTail);
                }
                else
                // could also check here if mHead != null
                {
                    // 2. Size the panel properly
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // With no rows left, the height is set to 35 on the event thread.
                            setSize(getWidth(), 35);
                        }
                    });

                }
                // The component itself leaves the panel later on the event thread. It is already
                // out of the map and the list, so new rows never chain to it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // 3. Remove from GUI
                        remove(theEntry);
                    }
                });
            }
        }
        refresh();
    }

    // *****************************************************************************
    // *****************************************************************************
    // *****************************************************************************

    class TaskEntry extends JPanel implements TaskListener
    {
        /**
         * Label showing the task description, re-read on every description event.
         */
        private JLabel mTaskDescriptor;

        /**
         * Percentage bar from 0 to 100. It is indeterminate while progress is unknown.
         */
        private JProgressBar mTaskProgress;

        private TaskInterface mTask;

        /**
         * Neighbour links, maintained only by the enclosing table under its map lock.
         */
        public TaskTable.TaskEntry prev;

        public TaskTable.TaskEntry next;

        // *****************************************************************************

        public TaskEntry(TaskInterface task)
        {
            super();
            mTask = task;
            myinit();
        }

        // *****************************************************************************

        private void myinit()
        {
            SpringLayout layout = new SpringLayout();
            setLayout(layout);

            // Registering here means description and progress events reach this row from its
            // creation on.
            mTask.addTaskListener(this);
            mTaskDescriptor = new JLabel(mTask.getDescription());
            add(mTaskDescriptor);

            mTaskProgress = new JProgressBar(0, 100);
            // Starts indeterminate until the first non-negative progress value arrives.
            mTaskProgress.setIndeterminate(true);
            add(mTaskProgress);

            SpringLayout.Constraints c0 = layout.getConstraints(mTaskDescriptor);
            // The label sits 6 pixels in from the row's top-left corner.
            c0.setX(Spring.constant(6));
            c0.setY(Spring.constant(6));

            SpringLayout.Constraints c1 = layout.getConstraints(mTaskProgress);

            // progress bar sits below the descriptor, separated by the vertical spacing
            c1.setY(Spring.sum(layout.getConstraint(S, mTaskDescriptor), VSPACE));
            // override the default East constraint with a preferred width of 150
            c1.setConstraint(E, Spring.constant(50, 150, 20000));

            // W aligned with the descriptor, E attached to the entry
            layout.putConstraint(W, mTaskProgress, 0, W, mTaskDescriptor);
            // The bar's right edge follows the row's right edge, so the bar widens with the row.
            layout.putConstraint(E, mTaskProgress, SpringLayoutHelper.HORZBORDERSPRINGNEG, E, this);

            // The row's height ends a border spring below the bar, so it always fits label plus
            // bar.
            layout.putConstraint(S, this, SpringLayoutHelper.VERTBORDERSPRING, S, mTaskProgress);

            setBorder(BorderFactory.createEtchedBorder());
        }

        // *****************************************************************************

        public void paintImmediately(int x, int y, int w, int h)
        {
            try
            {
                super.paintImmediately(x, y, w, h);
            }
            // Exceptions thrown while painting are swallowed
            catch (RuntimeException ignore)
            {
            }
            catch (Exception e)
            {
            }
        }

        // *****************************************************************************

        public void paintImmediately(Rectangle r)
        {
            try
            {
                super.paintImmediately(r);
            }
            // Exceptions thrown while painting are swallowed
            catch (RuntimeException ignore)
            {
            }
            catch (Exception e)
            {
            }
        }

        // *****************************************************************************

        public void taskDescChanged(final TaskInterface task)
        {
            final TaskInterface TASK = task;
            // Updates run directly on the event thread and are otherwise queued to it.
            if (SwingUtilities.isEventDispatchThread())
            {
                mTaskDescriptor.setText(TASK.getDescription());
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The description is read when the runnable runs, so it shows the latest
                        // text rather than the text at event time.
                        mTaskDescriptor.setText(TASK.getDescription());
                    }
                });
            }
        }

        // *****************************************************************************

        public void taskProgressChanged(final TaskInterface task)
        {
            // Progress is a fraction: a negative value means unknown, and values from 0.0 up are
            // shown as a percentage.
            double prog = task.getProgress();

            if (prog >= 0.0)
            {
                // Truncates, not rounds: 0.42 becomes 42, and 0.999 becomes 99.
                final int PROGRESS = (int) (prog * 100.0);
                if (SwingUtilities.isEventDispatchThread())
                {
                    mTaskProgress.setValue(PROGRESS);
                    mTaskProgress.setIndeterminate(false);
                }
                else
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            mTaskProgress.setValue(PROGRESS);
                            mTaskProgress.setIndeterminate(false);
                        }
                    });
                }
            }
            else
            {
                mTaskProgress.setIndeterminate(true);
            }
        }
    }
}
