package se.quamedex.util.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field for an hour and minute time. mLastValidTime holds the last parsed time, and losing
 * focus shows it again.
 */
public class TimeTextField extends JTextField implements DocumentListener, FocusListener {
  /* The format of the time.*/
  private static final DateFormat FORMATTER = DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault());
  
  /* The separator between hours and minutes.*/
  private static String SEPARATOR;

  private static SimpleDateFormat SDF;

  static{
    // Formatting and parsing use GMT, so the stored millis are the time of day counted from
    // midnight.
    FORMATTER.setLenient(true);
    
    // Times are formatted and parsed in GMT.
    FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));
    
    // Calculate the separator.
    if(FORMATTER instanceof SimpleDateFormat){
      SDF = (SimpleDateFormat) FORMATTER;

      // The default pattern may use h instead of H. The TimeTextField
      // should only handle H, so the pattern is changed to use H.
      String format = SDF.toPattern();
      
      // h => H
      if(format.indexOf("h") != -1)
        format = format.replaceAll("h", "H");
        
      // Remove any 'am/pm' indicator.
      if(format.indexOf("a") != -1)
        format = format.replaceAll("a", "");
        
      // Apply the OK-format.
      format = format.trim();
      // The pattern is forced to 24-hour form without an am/pm marker. Both edits run on the
      // shared static formatter used by all instances.
      SDF.applyPattern(format);
      
      // Get the separator for this format.
      SEPARATOR = FORMATTER.format(Calendar.getInstance().getTime()).replaceAll("[\\d]","");
      
    }else{
      // Default separator
      SDF = null;
      SEPARATOR = ":";
    }
  }
  
  /* Keeps track of the last correct given date. */
  private java.util.Date mLastValidTime;
  
  private ChangeEvent mChangeEvent;
  private LinkedList mChangeListeners;
  
  public TimeTextField(){
    Date date = Calendar.getInstance().getTime();
    // Shifts the current instant by the local offset, so formatting it in GMT shows local
    // wall-clock time.
    date.setTime(date.getTime()+(long)TimeZone.getDefault().getOffset(date.getTime()));
    init(date);
  }
  
  public TimeTextField(Date date){
    init(date);
  }
  
  private void init(Date startTime){
    mLastValidTime = startTime;
    mChangeListeners = new LinkedList();
    
    setHorizontalAlignment(JTextField.CENTER);
    
    setTime(mLastValidTime);
    int width = 50;
    if(getFont() != null && getFontMetrics(getFont())!= null)
      width = getFontMetrics(getFont()).stringWidth("23  59")+(getInsets().left+getInsets().right);
    setPreferredSize(new Dimension(width, getPreferredSize().height));
    getDocument().addDocumentListener(this);
    addFocusListener(this);
  }
  
  /**
   * Adds a ChangeListener to the model's listener list.
   *
   * @param listener the ChangeListener to add.
   * @throws NullPointerException if listener is <code>null</code>.
   */
  public void addChangeListener(ChangeListener listener){
    if(listener == null)
      throw new NullPointerException("null listener passed to DateTextField.addChangeListener()!");
    synchronized(mChangeListeners){
      if(!mChangeListeners.contains(listener))
        mChangeListeners.add(listener);
      
      // One shared event object is created lazily and dropped again when the last listener is
      // removed.
      if(mChangeEvent == null)
        mChangeEvent = new ChangeEvent(this);
      
    }
  }
  
  /**
   * Sends the <code>ChangeEvent</code> to all registered listeners.
   */
  private void fireChangeEvent(){
    synchronized(mChangeListeners){
      for(Iterator it = mChangeListeners.iterator(); it.hasNext();){
        ChangeListener listener = (ChangeListener)it.next();
        if(listener != null)
          listener.stateChanged(mChangeEvent);
      }
    }
  }
  
  /**
   * Removes a ChangeListener from the model's listener list.
   *
   * @param listener the ChangeListener to remove.
   */
  public void removeChangeListener(ChangeListener listener){
    synchronized(mChangeListeners){
      mChangeListeners.remove(listener);
      if(mChangeListeners.isEmpty())
        mChangeEvent = null;
    }
  }
  
  // ----[DocumentListener methods]------
  
  public void changedUpdate(DocumentEvent event){
    validateTime();
  }
  
  // ----[FocusListener methods]------
  
  public void focusGained(FocusEvent event){
    selectAll();
  }
  
  public void focusLost(FocusEvent event){
    setTime(mLastValidTime);
    
  }
  
  public void insertUpdate(DocumentEvent event){
    validateTime();
  }
  
  public void removeUpdate(DocumentEvent event){
    validateTime();
  }
  
  public Date getTime(){
    return getTime(new Date());
  }
  
  public Date getTime(Date outDate){
    // Keeps only the time of day: the millis modulo one day, 86,400,000.
    outDate.setTime(mLastValidTime.getTime()%(24*60*60*1000));
    return outDate;
  }
  
  public void setTime(Date time){
    long lTime = time.getTime();
    // Changes the stored Date object in place, so a Date passed to the constructor is also
    // changed.
    mLastValidTime.setTime(lTime);
    
    final String tstr = FORMATTER.format(new Date(lTime));
    // Deferred because setTime is also called from validateTime inside a document listener, where
    // the text cannot be changed.
    SwingUtilities.invokeLater( new Runnable(){
      public void run(){
        setText(tstr);
      }
    });
    fireChangeEvent();
  }
  
  private void validateTime(){
    Date outDate = null;
    try{
      String inputTime = getText();
      
      // Text that is exactly in the locale's own time format is accepted as it is.
      try{
        Date parsed = FORMATTER.parse(inputTime);
        if(FORMATTER.format(parsed).equals(inputTime)){
          mLastValidTime = parsed;
          return;
        }
      }catch(ParseException e){
      }
      
      // Check if we have any illegal characters.
      String illegalContents = this.getText().replaceAll("[\\d:.]", "");
      String separatorsList = this.getText().replaceAll("[\\d]", "");
      
      // Allows only digits, ':' and '.', at most one separator, and five characters in total.
      if(illegalContents.length() > 0 || separatorsList.length() > 1 || this.getText().length() > 5){
        // Invalid character typed.
        Toolkit.getDefaultToolkit().beep();
        setTime(mLastValidTime);
        return;
      }else{
        int len = inputTime.length();
        
        if(separatorsList.length() > 0){
          int i = inputTime.indexOf(separatorsList);
          int postDigits = inputTime.length()-i-1;
          if(postDigits > 0){
            char n = inputTime.charAt(i+1);
            // More then 1 digit: check that the first digit in the right part of
            // the separator is not greater then 5.
            if(n  > '5'){
              Toolkit.getDefaultToolkit().beep();
              setTime(mLastValidTime);
              return;
            }
          }
          
          // Append minutes if needed.
          for(i = postDigits;i < 2; i++){
            inputTime +="0";
          }
          
        }else{
          len = inputTime.length();
          if(len > 0){
            // Without a separator, only one or two hour digits are allowed, and SEPARATOR + "00"
            // is then added.
            if(len > 2){
              // Invalid character typed.
              Toolkit.getDefaultToolkit().beep();
              setTime(mLastValidTime);
              return;
              
            }
            // Separator might not have been inputted, add it
            inputTime += SEPARATOR + "00";
          }else{
            inputTime = "00" + SEPARATOR + "00";
          }
        }
        
        // The time entered is legal, build the corresponding Date object.
        outDate = FORMATTER.parse(inputTime);
        long time = outDate.getTime();
        // No change event is fired here; listeners hear only through setTime, for example when
        // focus is lost.
        mLastValidTime = outDate;
      }
    }catch(ParseException ex){
    }
  }
}
