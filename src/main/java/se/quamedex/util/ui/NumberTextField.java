package se.quamedex.util.ui;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field that holds a number and undoes any edit that breaks its rules. mBackupValue is the
 * last text that passed every check, and a rejected edit is replaced by it.
 */
public class NumberTextField extends JTextField implements DocumentListener, FocusListener {
  /** The character this country uses as decimal character.*/
  public static final String DECIMALCHAR = NumberFormat.getNumberInstance().format(1.1).replaceAll("1", "");

  /**
   * Starts empty and is filled by the setValue call made in every constructor.
   */
  private String mBackupValue = "";

  private int mMinDecimals = 2;
  private int mMaxDecimals = 2;

  /**
   * Min starts above max, so isRangeSet is false and no range applies until setRange is called.
   */
  private double mMinValue = 1;
  private double mMaxValue = -1;

  private NumberFormat mNumberFormat = null;

  private boolean mAllowsNegative = true;
  
  /**
   * Creates a NumberTextField object for doubles with a two decimal places.
   */
  public NumberTextField(){
    // Goes through NumberTextField(Double), which sets two decimals and the value 0.
    this(new Double(0));
  }
  
  /**
   * Creates a NumberTextField object for doubles with a two decimal places,
   * and width <i>columns</i>.
   *
   * @param columns the number of columns of the text field.
   */
  public NumberTextField(int columns){
    this(columns, new Double(0));
  }
  
  /**
   * Creates a NumberTextField object for doubles with two decimal places,
   * and width <i>columns</i> and initial value <i>value</i>.
   *
   * @param columns the number of columns of the text field.
   * @param value the starting value of the text field.
   */
  public NumberTextField(int columns, Double value){
    // Decimals must be set before setValue, because setValue builds mNumberFormat from them.
    super(columns);
    setDecimals(2);
    setValue(value.doubleValue());
    // Listeners are added after the first setText, so the starting text is never checked by
    // verifyContents.
    this.getDocument().addDocumentListener(this);
    addFocusListener(this);
  }
  
  
  /**
   * Creates a NumberTextField object for integer numbers, i.e. no decimals,
   * and width <i>columns</i>.
   *
   * @param columns the number of columns of the text field.
   * @param value the starting value of the text field.
   */
  public NumberTextField(int columns, Integer value){
    super(columns);
    setDecimals(0);
    setValue(value.doubleValue());
    this.getDocument().addDocumentListener(this);
    addFocusListener(this);
  }
  
  /**
   * Creates a number text field for a double value. The text field will have a two decimal places.
   *
   * @param value the initial value of the field.
   */
  
  public NumberTextField(Double value){
    setDecimals(2);
    setValue(value.doubleValue());
    this.getDocument().addDocumentListener(this);
    addFocusListener(this);
  }
  
  /**
   * Creates a number text field for an integer value, i.e. NumberTextField with 0 decimal places.
   *
   * @param value the initial value of the field.
   */
  public NumberTextField(Integer value){
    setDecimals(0);
    setValue(value.doubleValue());
    this.getDocument().addDocumentListener(this);
    addFocusListener(this);
  }
  
  /** Returns the max value of this field. */
  public double getMaxValue(){
    return mMaxValue;
  }
  
  /** Returns the min value of this field. */
  public double getMinValue(){
    return mMinValue;
  }
  
  /** Returns true if a range of valid values has been set, otherwise false. */
  public boolean isRangeSet(){
    // A range is active only when min is strictly below max; setRange(5, 5) or a reversed pair
    // turns range checks off.
    return mMinValue < mMaxValue;
  }
  
  /** Returns the value of this field. */
  public double getValue(){
    // Returns -1 when the text cannot be parsed, for example when it is empty, so -1 is also what
    // an empty field gives.
    double value = -1;
    try{
      // mNumberFormat is set by setValue. If every setValue call so far was rejected by the range
      // or sign checks, it is still null here.
      value = mNumberFormat.parse(this.getText()).doubleValue();
    }catch(ParseException ex){
    }
    
    return value;
  }
  
  /**
   * Returns whether negative numbers are allowed in this field.
   */
  public boolean getAllowsNegative(){
    return this.mAllowsNegative;
  }
  
  /**
   * Sets whether this field allows negative numbers. The default is to allow them.
   */
  public void setAllowsNegative(boolean allow){
    this.mAllowsNegative = allow;
  }
  
  /**
   * Sets this field to show <i>decimals</i> of decimals.
   *
   * @param decimals the number of decimals this field should show.
   */
  public void setDecimals(int decimals){
    setDecimals(decimals,decimals);
  }
  
  public void setDecimals(int minDecimals, int maxDecimals){
    // Set min and max decimals
    setMinDecimals(minDecimals);
    setMaxDecimals(maxDecimals);
  }
  
  /**  Returns the the minimum number of decimals this number text field can have. */
  public int getMinDecimals(){
    return mMinDecimals;
  }
  
  /**
   * Sets this field to show at least <i>inMinDecimals</i> of decimals and at most <code>getMaxDecimals()</code>
   * decimals. If <i>inMinDecimals</i> is larger than the maximum, the maximum is raised to it.
   *
   * @param inMinDecimals the minimum number of decimals this field should show.
   */
  public void setMinDecimals(int inMinDecimals){
    // Min and max fix each other up. setMinDecimals(4) with max 2 raises max to 4.
    mMinDecimals = inMinDecimals;
    if(mMinDecimals > getMaxDecimals())
      setMaxDecimals(inMinDecimals);
  }
  
  /**  Returns the the maximum number of decimals this number text field can have. */
  public int getMaxDecimals(){
    return mMaxDecimals;
  }
  
  /**
   * Sets this field to show at most <i>inMaxDecimals</i>decimals and at least <code>getMinDecimals()</code>
   * decimals. If <i>inMaxDecimals</i> is less than the minimum, the minimum is lowered to it.
   *
   * @param inMaxDecimals the maximum number of decimals this field should show.
   */
  public void setMaxDecimals(int inMaxDecimals){
    mMaxDecimals = inMaxDecimals;
    if(mMaxDecimals < mMinDecimals)
      setMinDecimals(mMaxDecimals);
  }
  
  /**
   * Sets the min and max values allowed in this field.
   *
   * @param min the minimum value that will be allowed.
   * @param max the maximum value that will be allowed.
   */
  public void setRange(int min, int max){
    setRange((double)min, (double)max);
  }
  
  /**
   * Sets the min and max values allowed in this field.
   *
   * @param inMinValue the minimum value that will be allowed.
   * @param inMaxValue the maximum value that will be allowed.
   */
  public void setRange(double inMinValue, double inMaxValue){
    mMinValue = inMinValue;
    mMaxValue = inMaxValue;
  }
  
  /**
   * Sets the value of this field. If the field has the lower bound larger then <i>value</i> and/or
   * the higher bound lower then <i>value</i> the value of this field will be unchanged.
   *
   * @param value the value of this field.
   */
  public void setValue(int value){
    setValue((double)value);
  }
  
  /**
   * Sets the value of this field. If the field has the lower bound larger then <i>value</i> and/or
   * the higher bound lower then <i>value</i> the value of this field will be unchanged.
   *
   * @param value the value of this field.
   */
  public void setValue(double value){
    // Out-of-range or disallowed negative values beep and leave both the text and mNumberFormat
    // unchanged.
    if(isRangeSet() && (value < mMinValue ||value > mMaxValue)){
      Toolkit.getDefaultToolkit().beep();
      return;
    }else if(!getAllowsNegative() && value < 0){
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    
    // The format is rebuilt on every accepted call, so changes to the decimal settings only take
    // effect from the next setValue.
    mNumberFormat = NumberFormat.getNumberInstance();
    mNumberFormat.setMaximumFractionDigits(getMaxDecimals());
    mNumberFormat.setMinimumFractionDigits(getMinDecimals());
    // Grouping is off so the text has no thousands separators, which verifyContents would reject
    // as extra non-digits.
    mNumberFormat.setGroupingUsed(false);
    
    mBackupValue = mNumberFormat.format(value);
    setText(mBackupValue);
  }
  
  // ----[DocumentListener methods]------
  
  public void changedUpdate(DocumentEvent event){
    verifyContents(event);
  }
  
  public void insertUpdate(DocumentEvent event){
    verifyContents(event);
  }
  
  public void removeUpdate(DocumentEvent event){
    verifyContents(event);
  }
  
  // ----[end DocumentListener methods]------
  
  protected void verifyContents(DocumentEvent event){
    // Runs while the document is being changed. Text cannot be set from inside a document
    // listener, so every rollback below is queued with invokeLater.
    String contents = this.getText();
    int len = contents.length();
    boolean negative = false;
    // A leading '-' is stripped only when negatives are allowed. Otherwise it counts as a
    // non-digit and must pass the separator check, which fails.
    if(getAllowsNegative() && len > 0 && contents.charAt(0) == '-'){
      negative = true;
      contents = len > 1 ? contents.substring(1) : "";
    }
    
    // More than one non-digit character is illegal.
    String nonDigits = contents.replaceAll("[0123456789]", "");
    if(nonDigits.length() > 1){
      Toolkit.getDefaultToolkit().beep();
      SwingUtilities.invokeLater( new Runnable(){
        public void run(){
          setText(mBackupValue);
        }
      });
      return;
    }
    
    // A single non-digit character must be a decimal separator.
    if(nonDigits.length() == 1){
      // indexOf('.') equals indexOf(',') only when both are -1, that is, when the single non-digit
      // is neither '.' nor ','.
      if(getMaxDecimals() == 0 || nonDigits.indexOf('.') == nonDigits.indexOf(',')){
        Toolkit.getDefaultToolkit().beep();
        SwingUtilities.invokeLater( new Runnable(){
          public void run(){
            setText(mBackupValue);
          }
        });
        return;
        
        // Illegal if too many decimals are shown.
      }else{
        int startIndex = contents.indexOf('.');
        if(startIndex == -1)
          startIndex = contents.indexOf(',');
        
        // Counts the separator plus the digits after it. With two max decimals, "3.14" gives 3 and
        // passes, while "3.141" gives 4 and is rejected.
        if(contents.substring(startIndex).length() > getMaxDecimals()+1){
          Toolkit.getDefaultToolkit().beep();
          SwingUtilities.invokeLater( new Runnable(){
            public void run(){
              setText(mBackupValue);
            }
          });
          return;
        }
      }
    }
    
    // Check range
    if(isRangeSet() && len > 0){
      double value = 0;
      try{
        // Parses with the locale format, after mapping either separator to the locale one. A
        // failed parse leaves value at 0, which is then range-checked.
        value = mNumberFormat.parse(contents.replaceAll("[.,]", DECIMALCHAR)).doubleValue();
        if(negative)
          value *= -1;
      }catch(ParseException ex){
      }
      // This check also runs on partial input, which more digits move away from zero, so only a
      // value past the bound on its own side of zero is rejected: with range 10–20 the first "1"
      // of "15" is kept.
      if(!negative && value > getMaxValue() || negative && value < getMinValue()){
        Toolkit.getDefaultToolkit().beep();
        SwingUtilities.invokeLater( new Runnable(){
          public void run(){
            setText(mBackupValue);
          }
        });
        return;
      }
    }
    
    // The contents passed all checks, keep them as the last valid value.
    mBackupValue = negative?"-"+contents:contents;
  }
  
  /** Implementation of FocusListener interface.
   * Selects all text.*/
  public void focusGained(FocusEvent event){
    selectAll();
  }
  
  /** Implementation of FocusListener interface.
   * Formats the text, handling if the field is empty.*/
  public void focusLost(FocusEvent event){
    
    // Get the current text in the field. Remove '-' if present.
    String contents = getText();
    int len = contents.length();
    boolean negative = false;
    if(getAllowsNegative() && len > 0 && contents.charAt(0) == '-'){
      contents = len > 1 ? contents.substring(1) : "";
      negative = true;
    }
    
    // Replace all characters that are not digits with DECIMALCHAR.
    contents = contents.replaceAll("\\D", DECIMALCHAR);
    
    // Format contents according to the properties of the field.
    if(getMaxDecimals() > 0){
      // Pads to exactly getMaxDecimals digits. With two max decimals, "3," becomes "3" + sep +
      // "00" and ",5" becomes "0" + sep + "50".
      int startIndex = contents.indexOf(DECIMALCHAR);
      if(startIndex != -1){
        int numdec = contents.substring(startIndex).length()-1;
        int diff = getMaxDecimals()-numdec;
        for (int i = 0; i < diff ; i++){
          contents += "0";
        }
        if(startIndex == 0)
          contents = "0"+contents;
        
      }else{
        // An empty or lone "-" field becomes "0" + sep + "00", with a leading "-" if one was
        // typed.
        if(contents.length() == 0)
          contents = "0";
        
        contents += DECIMALCHAR;
        for (int i = 0,numdec = getMaxDecimals(); i < numdec; i++)
          contents+="0";
      }
      setText(negative?"-"+contents:contents);
      
    }else{
      // With no decimals, non-empty text is left as typed.
      if(contents.length() == 0)
        setText("0");
      
    }
  }
  
}
