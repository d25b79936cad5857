/*
 * Holds one event record: its name, note, start and end times, all-day flag, type, status,
 * location, three budgets, lists of expenses and staff, and a screen rectangle used to hit-test
 * where the event was drawn. Every constructor chains to the five-argument one, which creates both
 * lists. The copy constructor then fills those lists with copies of the source event's items. Code
 * that reads or copies the expense and staff lists synchronizes on the list object itself, and
 * callers sharing these lists should do the same.
 */
package se.quamedex.pyromgr.client.event;

import java.util.ArrayList;
import java.util.List;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.location.LocationInterface;

public class PMEvent extends Record implements EventInterface {
  private String mName = "";
  private String mNote = "";
  private long mStart = 0;
  private long mEnd = 0;
  private boolean mAllDay = false;
  private EventTypeInterface mType = null;

  /**
   * Starts at -1 and keeps that value until setStatus is called.
   */
  private int mStatus = -1;

  private LocationInterface mLocation;

  private double mBudget = 0.0;
  private double mFwksBudget = 0.0;
  private double mStaffBudget = 0.0;

  private int mDispRectMinX = 0;
  private int mDispRectMaxX = 0;
  private int mDispRectMinY = 0;
  private int mDispRectMaxY = 0;

  private EventViewInterface mParentView;

  private ArrayList mEventExpenses;

  private ArrayList mEventStaff;

  public PMEvent() {
    this(0);
  }

  public PMEvent(int key) {
    this(key, "");
  }

  public PMEvent(int key, String name) {
    // Start and end of -1 mean "no time set", which makes isValid return false.
    this(key, name, -1, -1, false);
  }

  public PMEvent(int key, String name, long start, long end, boolean allDay) {
    super(key);

    setName(name);
    mStart = start;
    mEnd = end;
    mAllDay = allDay;

    // Both lists are created here so that every constructor path has them before the copy
    // constructor fills them.
    mEventExpenses = new ArrayList(3);
    mEventStaff = new ArrayList(3);
  }

  public PMEvent(EventInterface event) {
    this(event, true);
  }

  /**
   * With dup true, the event and its items keep their keys. With false, the new event and each
   * copied expense and staff entry get key 0.
   */
  public PMEvent(EventInterface event, boolean dup) {
    this(dup ? event.getKey() : 0, event.getName(), event.getStart(), event.getEnd(), event.isAllDay());

    setNote(event.getNote());

    // The source list is locked for the whole loop so that the size read and the indexed reads see
    // the same contents.
    synchronized (event.getExpenses()) {
      mEventExpenses.ensureCapacity(event.getExpenses().size());
      int count = event.getExpenses().size();
      for (int i = 0; i < count; i++) {
        EventExpenseInterface obj = (EventExpenseInterface) event.getExpenses().get(i);
        // Each item is copied, so later edits to the new event's items do not change the source
        // event.
        obj = obj.copy();
        if (!dup) {
          obj.setKey(0);
        }
        mEventExpenses.add(obj);
      }
    }

    synchronized (event.getStaff()) {
      mEventStaff.ensureCapacity(event.getStaff().size());
      int count = event.getStaff().size();
      for (int i = 0; i < count; i++) {
        EventStaffInterface obj = (EventStaffInterface) event.getStaff().get(i);
        obj = obj.copy();
        if (!dup) {
          obj.setKey(0);
        }
        mEventStaff.add(obj);
      }
    }

    setBudget(event.getBudget());
    setFireworksBudget(event.getFireworksBudget());
    setLocation(event.getLocation());
    setStaffBudget(event.getStaffBudget());
    setStatus(event.getStatus());
    setType(event.getType());
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name != null ? name : "";
  }

  public String getNote() {
    return this.mNote;
  }

  public void setNote(String note) {
    this.mNote = note != null ? note : "";
  }

  public long getEnd() {
    return mEnd;
  }

  public long getStart() {
    return mStart;
  }

  public void setDuration(long start, long end) {
    // Start must be strictly before end, so equal values also throw and a zero-length span is
    // rejected.
    if (start >= end) {
      throw new IllegalArgumentException("start > end in PMEvent.setDuration()!");
    }

    mStart = start;
    mEnd = end;
  }

  public ContactInterface getResponsible() {
    ContactInterface result = null;
    synchronized (getStaff()) {
      List staffList = getStaff();
      int count = staffList.size();
      for (int i = 0; i < count; i++) {
        EventStaffInterface es = (EventStaffInterface) staffList.get(i);
        // The first non-null staff entry flagged as in charge wins. If none is flagged, the method
        // returns null.
        if ((es != null) && (es.inCharge())) {
          result = es.getContact();
          break;
        }
      }
    }

    return result;
  }

  public LocationInterface getLocation() {
    return mLocation;
  }

  public void setLocation(LocationInterface location) {
    mLocation = location;
  }

  public int getStatus() {
    return mStatus;
  }

  public void setStatus(int status) {
    mStatus = status;
  }

  public EventTypeInterface getType() {
    return mType;
  }

  public void setType(EventTypeInterface type) {
    mType = type;
  }

  public boolean isAllDay() {
    return mAllDay;
  }

  public void setAllDay(boolean allDay) {
    mAllDay = allDay;
  }

  public boolean isValid() {
    // False while either time still holds the -1 sentinel from the shorter constructors.
    return (mStart != -1) && (mEnd != -1);
  }

  /**
   * Stores inclusive bounds. For example, x = 10 and w = 5 give 10..14. With w = 0 the maximum
   * falls below the minimum, so no point is contained.
   */
  public void setDisplayRect(int x, int y, int w, int h) {
    mDispRectMinX = x;
    mDispRectMaxX = x + w - 1;
    mDispRectMinY = y;
    mDispRectMaxY = y + h - 1;
  }

  public boolean isDispRectContaining(int x, int y) {
    return (mDispRectMinX <= x) && (mDispRectMaxX >= x) && (mDispRectMinY <= y) && (mDispRectMaxY >= y);
  }

  public EventViewInterface getParentView() {
    return mParentView;
  }

  public void setParentView(EventViewInterface ev) {
    mParentView = ev;
  }

  public double getBudget() {
    return mBudget;
  }

  public void setBudget(double budget) {
    mBudget = budget;
  }

  public double getFireworksBudget() {
    return mFwksBudget;
  }

  public void setFireworksBudget(double budget) {
    mFwksBudget = budget;
  }

  public double getStaffBudget() {
    return mStaffBudget;
  }

  public void setStaffBudget(double budget) {
    mStaffBudget = budget;
  }

  /**
   * Returns the live list rather than a copy. Iteration should synchronize on it, as the copy
   * constructor does.
   */
  public List getExpenses() {
    return mEventExpenses;
  }

  public List getStaff() {
    return mEventStaff;
  }

  public int getStaffCount() {
    int count = 0;
    synchronized (getStaff()) {
      List staffList = getStaff();
      count = staffList.size();
    }
    return count;
  }
}
