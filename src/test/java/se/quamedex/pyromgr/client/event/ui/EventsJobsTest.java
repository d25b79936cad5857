package se.quamedex.pyromgr.client.event.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnection;
import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.contacts.Contact;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventStaffInterface;
import se.quamedex.pyromgr.client.event.EventTypeInterface;
import se.quamedex.pyromgr.client.event.EventsHandlerInterface;
import se.quamedex.pyromgr.client.event.PMEvent;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.location.ui.SelectLocationDialog;
import se.quamedex.util.ui.NumberTextField;
import se.quamedex.util.ui.monthcal.MonthCalendar;

/** Events jobs through the events calendar of a client logged in to the server stand-in. */
public class EventsJobsTest {
    static StandIn s;
    static EventsHandlerInterface h;
    static EventBrowser b;
    static LocationInterface harbour;

    @BeforeClass
    public static void open() throws Exception {
        s = new StandIn();
        h = s.conn.getEventsHandler();
        // The browser must exist before the handler initializes, so the event types are awaited
        // only after it is created.
        b = edt(() -> (EventBrowser) h.getBrowser()); // View > Events
        await("event types", h::isInitialized);
        LocationStorageInterface st = s.conn.getLocationsHandler();
        // Harbour is committed and then read back from the stored list once that list is filled,
        // so harbour is the stored instance that addDialog compares each new event's location
        // with.
        LocationInterface l = st.createLocation(0);
        l.setName("Harbour");
        st.commit(l);
        await("location", () -> st.getAll() != null && !st.getAll().isEmpty());
        harbour = (LocationInterface) st.getAll().get(0);
    }

    @AfterClass
    public static void close() { s.close(); }

    /**
     * Calendar months count from zero, hence m - 1; clear() first zeroes seconds and milliseconds,
     * so the same arguments always give the same millis. For example, day(2031, 7, 12, 18) is 12
     * July 2031 at 18:00 in the default time zone.
     */
    static long day(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, 0);
        return c.getTimeInMillis();
    }

    /**
     * Copies the handler's events in the range into a new list and keeps only those with a
     * positive key.
     */
    static List<EventInterface> events(long from, long to) {
        List<EventInterface> l = new ArrayList<>();
        h.getEvents(l, from, to);
        l.removeIf(e -> e.getKey() <= 0);
        return l;
    }

    static EventInterface event(String name) {
        // Returns the first event with that exact name, or null; a name reused in another test
        // would be found here too.
        for (EventInterface e : events(day(2000, 1, 1, 0), day(2100, 1, 1, 0))) if (name.equals(e.getName())) return e;
        return null;
    }

    /** An event stored through the handler, start and end in GMT as the program keeps them. */
    static EventInterface add(String name, long start, long end) throws Exception {
        // Key 0 and false are passed as the new PMEvent's key and last argument; the method
        // returns the handler's copy once it is listed, not the object passed in.
        h.add(new PMEvent(0, name, start, end, false));
        await(name, () -> event(name) != null);
        return event(name);
    }

    /** Names the event in the showing add dialog, picks the harbour in SelectLocationDialog, OK. */
    static void addDialog(String name) throws Exception {
        AddEventDialog d = showing(AddEventDialog.class);
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText(name); return null; });
        // The location button opens a modal dialog, so it is clicked later and the dialog is
        // awaited with showing.
        later(() -> ((JButton) get(d, "mBtnSelLoc")).doClick());
        SelectLocationDialog sel = showing(SelectLocationDialog.class);
        // Selecting the location and pressing OK run together on the EDT, which closes the
        // selector before the add dialog's OK.
        edt(() -> { sel.locationSelected(harbour, 1); ((JButton) get(sel, "mBtnOK")).doClick(); return null; });
        edt(() -> { ((JButton) get(d, "mBtnOK")).doClick(); return null; });
        await(name, () -> event(name) != null);
        assertEquals(harbour, event(name).getLocation());
    }

    @Test
    public void calendarWithTimeline() throws Exception {
        assertNotNull(find(b, MonthCalendar.class, c -> true));
        assertNotNull(find(b, EventBarPanel.class, c -> true));
    }

    @Test
    public void browseDayRangeAndMonthMarkers() throws Exception {
        add("Regatta", day(2031, 7, 12, 18), day(2031, 7, 13, 1));
        add("Race", day(2031, 7, 16, 10), day(2031, 7, 16, 12));
        add("Fete", day(2031, 6, 28, 14), day(2031, 6, 28, 17));
        ServerConnection other = s.connect(); // a second client learns it from the server by date range
        EventsHandlerInterface oh = other.getEventsHandler();
        EventBrowser ob = edt(() -> (EventBrowser) oh.getBrowser());
        List<EventInterface> l = new ArrayList<>();
        // July 1-10 holds none of the three events; after the pause the second client has no
        // events for the whole of 2031, so it loaded nothing outside the range it was asked for.
        edt(() -> { ob.monthCalendarSelection(new Date(day(2031, 7, 1, 0)), new Date(day(2031, 7, 10, 0))); return null; }); // a range without it
        Thread.sleep(300);
        oh.getEvents(l, day(2031, 1, 1, 0), day(2032, 1, 1, 0));
        assertEquals(0, l.size());
        edt(() -> { ob.monthCalendarSelection(new Date(day(2031, 6, 25, 0)), new Date(day(2031, 7, 5, 0))); return null; }); // starts before the loaded range
        // l is cleared inside the wait, so each poll counts only the events of June 28.
        await("events of the earlier part", () -> { l.clear(); oh.getEvents(l, day(2031, 6, 28, 0), day(2031, 6, 29, 0)); return l.size() == 1; });
        edt(() -> { ob.monthCalendarSelection(new Date(day(2031, 7, 13, 0)), 1); return null; }); // click on a day
        await("events of the day", () -> { l.clear(); oh.getEvents(l, day(2031, 7, 13, 0), day(2031, 7, 14, 0)); return l.size() == 1; });
        EventBarPanel bar = get(ob, "mEventBarPanel"); // the wheel zooms out by 12 x 6 hours, to July 17
        edt(() -> { bar.dispatchEvent(new MouseWheelEvent(bar, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -4)); return null; });
        // Here the count that getEvents returns is compared, and l is not cleared first.
        await("events of the zoomed range", () -> oh.getEvents(l, day(2031, 7, 16, 0), day(2031, 7, 17, 0)) == 1);
        MonthCalendar cal = get(ob, "mMonthCalendar");
        // Month 6 is July, as Calendar counts; the returned state is indexed by day of month.
        edt(() -> { ob.getMonthState(cal, 2031, 6); return null; }); // as the calendar asks when it shows July
        await("markers", () -> cal.getMonthState(2031, 6).get(12));
        // Regatta runs from 18:00 on the 12th to 01:00 on the 13th, so both days are marked; the
        // 14th has no event.
        assertTrue(edt(() -> cal.getMonthState(2031, 6).get(13)));
        assertFalse(edt(() -> cal.getMonthState(2031, 6).get(14)));
        add("Summer end", day(2031, 7, 31, 20), day(2031, 7, 31, 23)); // a change on the first client ...
        await("new marker", () -> cal.getMonthState(2031, 6).get(31)); // ... marks the day on the second
        other.close(true);
    }

    @Test
    public void createFromMenuAndByDoubleClickingADay() throws Exception {
        // createNewEvent shows the modal add dialog, so it runs later and addDialog takes over.
        later(() -> Pyro_Manager.createNewEvent(s.conn));
        addDialog("Wedding");
        later(() -> b.monthCalendarSelection(new Date(day(2032, 5, 20, 0)), 2)); // double-click on a day
        addDialog("Jubilee");
        // Only Jubilee was placed on 20 May 2032, the day that was double-clicked.
        assertEquals(1, events(day(2032, 5, 20, 0), day(2032, 5, 21, 0)).size());
    }

    @Test
    public void editBudgetStaffCostsNotesAndSave() throws Exception {
        Contact c = new Contact(0);
        c.setName("Ivar");
        c.setEmployee(true);
        s.conn.getContactsHandler().commit(c);
        EventInterface e = add("Gala", day(2033, 3, 1, 20), day(2033, 3, 1, 23));
        EventView v = edt(() -> (EventView) EventViewFactory.create(s.conn, e)); // double-click on its bar
        edt(() -> { ((NumberTextField) get(v, "mTotBudgetNTF")).setValue(5000.0); return null; });
        // The staff selector is modal, hence later and showing.
        later(() -> ((JButton) get(v, "mBtnAddEmployee")).doClick());
        EventStaffSelectorDialog sel = showing(EventStaffSelectorDialog.class);
        EventStaffSelectorDialog.StaffTable staff = get(sel, "mStaffTable");
        await("employees", () -> staff.getRowCount() == 1);
        // Ticks the first row's first column and confirms in one EDT step.
        edt(() -> { staff.setBooleanValue(0, 0, true); ((JButton) get(sel, "mBtnOK")).doClick(); return null; });
        edt(() -> {
            EventView.CostsTable costs = get(v, "mCostsTable");
            for (int i = 0; i < 30; i++) { // a long list of costs
                ((JButton) get(v, "mBtnAddCost")).doClick();
                costs.setStringValue(i, 0, "Crane");
            }
            costs.setDoubleValue(0, 1, 2);
            costs.setDoubleValue(0, 2, 450);
            ((JTextPane) get(v, "mNotesPane")).setText("Bring ear plugs");
            v.doSave(); // File > Save
            return null;
        });
        // Save goes through the server, so the budget, the 30 costs and the note are awaited
        // together on the stored event.
        await("saved", () -> event("Gala").getBudget() == 5000 && event("Gala").getExpenses().size() == 30 && "Bring ear plugs".equals(event("Gala").getNote()));
        EventStaffInterface st = (EventStaffInterface) event("Gala").getStaff().get(0);
        assertEquals("Ivar", st.getContact().getName());
        // A positive key shows that the staff row was stored on the server, not just added in the
        // view.
        assertTrue(st.getKey() > 0);
        EventView.StaffTable t = get(v, "mStaffTable");
        NumberTextField sum = get(v, "mStaffSumNTF");
        edt(() -> { t.setDoubleValue(0, 2, 300); return null; }); // remuneration
        assertEquals(300, sum.getValue(), 0);
        // Column 5 is the trash cell; the click lands 2 pixels inside its corner.
        Rectangle trash = t.getCellRect(0, 5, true);
        edt(() -> { t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, trash.x + 2, trash.y + 2, 1, false, MouseEvent.BUTTON1)); return null; });
        // The trash click removes the row, and the staff sum falls back from 300 to 0.
        assertEquals(0, t.getRowCount());
        assertEquals(0, sum.getValue(), 0);
        edt(() -> { v.dispose(); return null; });
    }

    @Test
    public void saveAsCopy() throws Exception {
        EventInterface e = add("Concert", day(2034, 8, 1, 19), day(2034, 8, 1, 22));
        EventView v = edt(() -> (EventView) EventViewFactory.create(s.conn, e));
        // Save As opens a modal dialog, so it runs later and saveDialog waits for it.
        later(v::doSaveAs); // File > Save As
        JDialog d = saveDialog();
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText("Concert encore"); ((JButton) get(d, "mBtnSave")).doClick(); return null; });
        await("copy", () -> event("Concert encore") != null && event("Concert") != null);
        // The copy keeps the original's start time.
        assertEquals(e.getStart(), event("Concert encore").getStart());
        // The copy opens in a view of its own, found among the showing windows by its event's
        // name.
        EventView copy = edt(() -> { // the copy's own view
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof EventView && ((EventView) w).getEvent().getName().equals("Concert encore")) return (EventView) w;
            return null;
        });
        edt(() -> { ((NumberTextField) get(copy, "mTotBudgetNTF")).setValue(800.0); copy.doSave(); return null; }); // File > Save in it
        // Saving in the copy's view changes only the copy; the day still has just the original and
        // the copy.
        await("copy saved again", () -> event("Concert encore").getBudget() == 800);
        assertEquals(2, events(day(2034, 8, 1, 0), day(2034, 8, 2, 0)).size());
        edt(() -> { copy.dispose(); v.dispose(); return null; });
    }

    /** The view's own save dialog (a private class), once it shows. */
    static JDialog saveDialog() throws Exception {
        // The save dialog's class is private, so it is matched by its simple name among the
        // showing dialogs.
        await("save dialog", () -> window(JDialog.class) != null && window(JDialog.class).getClass().getSimpleName().equals("SaveDialog"));
        return edt(() -> window(JDialog.class));
    }

    @Test
    public void deleteFromEventView() throws Exception {
        EventInterface e = add("Fair", day(2035, 2, 2, 10), day(2035, 2, 2, 12));
        EventView v = edt(() -> (EventView) EventViewFactory.create(s.conn, e));
        later(() -> ((JButton) get(v, "mBtnDelete")).doClick());
        // The delete question is answered Yes; the event must then drop out of the list.
        answer(JOptionPane.YES_OPTION);
        await("deletion", () -> event("Fair") == null);
    }

    /** Add… next to Type (in AddEventDialog or EventView): names the new type, OK. */
    static void addType(Object dialog, String name) throws Exception {
        // The type dialog is modal, so its button is clicked later.
        later(() -> ((JButton) get(dialog, "mBtnAddType")).doClick());
        AddEventTypeDialog t = showing(AddEventTypeDialog.class);
        edt(() -> { ((JTextField) get(t, "mNameTF")).setText(name); ((JButton) get(t, "mBtnOK")).doClick(); return null; });
    }

    static String name(Object type) {
        // Returns null for any combo item that is not an event type.
        return type instanceof EventTypeInterface ? ((EventTypeInterface) type).getName() : null;
    }

    /** Closes the view, answers its save question with Yes, waits until the event has that type (null: none). */
    static void closeAndSave(EventView v, String type) throws Exception {
        later(() -> ((JButton) get(v, "mBtnClose")).doClick());
        answer(JOptionPane.YES_OPTION);
        // Objects.equals lets a null type match an event that was saved with no type.
        await("saved with type " + type, () -> !v.isShowing() && java.util.Objects.equals(type, name(event("Fireworks").getType())));
    }

    @Test
    public void addEventTypeKeepsTheChosenTypeAndATypeChangeIsSaved() throws Exception {
        later(() -> Pyro_Manager.createNewEvent(s.conn));
        AddEventDialog d = showing(AddEventDialog.class);
        JComboBox types = get(d, "mTypeCB");
        addType(d, "Firework show");
        // The new dialog's combo starts empty, so after the first added type it holds exactly one
        // item.
        await("type in the combo", () -> types.getItemCount() == 1);
        // The item's text is read through the combo's renderer, so the check is on the name as the
        // combo shows it.
        assertEquals("Firework show", ((JLabel) types.getRenderer().getListCellRendererComponent(new JList(), types.getItemAt(0), 0, false, false)).getText());
        addType(d, "Parade");
        await("second type", () -> types.getItemCount() == 2);
        edt(() -> { types.setSelectedIndex(1); return null; }); // Parade chosen ...
        // Ball sorts before Parade, so the list is refilled; the chosen type must stay Parade.
        addType(d, "Ball"); // ... then Add… a type that sorts first
        await("chosen type kept", () -> types.getItemCount() == 3 && "Parade".equals(name(types.getSelectedItem())));
        addDialog("Fireworks");
        assertEquals("Parade", name(event("Fireworks").getType()));

        EventView v = edt(() -> (EventView) EventViewFactory.create(s.conn, event("Fireworks"))); // its editor
        JComboBox vt = get(v, "mTypeCB");
        addType(v, "Regatta");
        // Five items: index 0 is no type, then Ball, Firework show, Parade and Regatta in sorted
        // order.
        await("types refilled, choice kept", () -> vt.getItemCount() == 5 && "Parade".equals(name(vt.getSelectedItem())));
        edt(() -> { vt.setSelectedIndex(0); return null; }); // only the type changed, to none: Close asks to save
        later(() -> ((JButton) get(v, "mBtnClose")).doClick());
        answer(JOptionPane.CLOSED_OPTION); // the question's own close box: the view stays, with its change
        assertTrue(edt(v::isShowing));
        closeAndSave(v, null);
        EventView w = edt(() -> (EventView) EventViewFactory.create(s.conn, event("Fireworks")));
        JComboBox wt = get(w, "mTypeCB");
        // Index 1 is Ball, the first type after the no-type item.
        edt(() -> { wt.setSelectedIndex(1); return null; }); // from none to Ball
        closeAndSave(w, "Ball");
    }
}
