package se.quamedex.util.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A textfield that takes a frame and translates the value to a string.
 * The value "443" with 25fps would be "00:00:00:11".
 * When the value is set it checks if the supplied value belongs to another frame than the
 * displayed one; only then is the text updated.
 *
 * When an action is fired from the component the text value gets translated and the
 * corresponding value is set and an action event is fired.
 */
public class FrameTextField extends JTextField implements DocumentListener, FocusListener, KeyListener
{
  private int mValue;
  private int mDisplayValue;
  private int mFPS;
  private int mMillisPerFrame;
  private String mLastValidText = "";


  private static final NumberFormat sFieldFormatter = NumberFormat.getIntegerInstance();
  static {
    sFieldFormatter.setMinimumIntegerDigits(2);
  }


  public FrameTextField() {
    this(0,100);
  }

  public FrameTextField(int value) {
    this(value, 100);
  }

  public FrameTextField(int value, int fps) {
    setFPS(fps);
    setValue(value);
    updateText();

    addFocusListener(this);
    addKeyListener(this);
  }

  protected Document createDefaultModel() {
    FrameDocument frameDoc = new FrameDocument();
    frameDoc.addDocumentListener(this);
    return frameDoc;
  }

  public int getFPS() {
    return mFPS;
  }

  public void setFPS(int fps) {
    mFPS = fps;
    // Integer division: 25 fps gives 40 ms per frame, and 30 fps gives 33. An fps value of 0
    // throws ArithmeticException.
    mMillisPerFrame = 1000 / fps;
    updateText();
  }

  public int getValue() {
    return mValue;
  }

  /**
   * Sets the text of the content document of this Textfield.
   * Note that, unlike setValue(), this just sets the content text,
   * and should only be used with caution.
   * @param s the new text
   */
  public void setText(String s) {
    super.setText(s);
    mLastValidText = s;

  }

  /**
   * Sets the value and converts it to a string for display.
   * @return true if the value lies outside the frame of the displayed value and the text was updated.
   */
  public boolean setValue(int value) {
    int prevValue = mDisplayValue;
    mValue = value;

    //only if new value is not inside the prev value's frame do we actually update.
    if (FrameTextField.toString(prevValue, mFPS).equals(FrameTextField.toString(mValue, mFPS)))
      return false;

    updateText();

    return true;
  }

  private void updateText() {
    mDisplayValue = mValue;
    setText(FrameTextField.toString(mValue, mFPS));
  }

  public static String toString(int value, int fps) {
    int hs = 0;
    int min = 0;
    int sec = 0;
    int frm = 0;

    int ms = value;
    if (ms >= 1000 * 60 * 60) {
      hs = ms / (1000 * 60 * 60);
      ms = ms - (hs * (1000 * 60 * 60));
    }
    if (ms >= 1000 * 60) {
      min = ms / (1000 * 60);
      ms = ms - (min * (1000 * 60));
    }
    if (ms >= 1000) {
      sec = ms / (1000);
      ms = ms - (sec * (1000));
    }
    // Frames are derived from the remaining milliseconds. With 443 ms at 25 fps, 443*25/1000 = 11,
    // giving "00:00:00:11".
    if (ms > 0)
      frm = ms * fps / 1000;


    StringBuffer sb = new StringBuffer(12);
    sb.setLength(0);
    // Each field is padded to at least two digits. Hours above 99 make the text longer than 11
    // characters, which the document filter and parser do not accept.
    sb.append(sFieldFormatter.format(hs))
      .append(":").append(sFieldFormatter.format(min))
      .append(":").append(sFieldFormatter.format(sec))
      .append(":").append(sFieldFormatter.format(frm));

    return sb.toString();
  }

  public void keyPressed(KeyEvent e) {}

  public void keyReleased(KeyEvent e) {}

  public void keyTyped(KeyEvent e) {}


  public void changedUpdate(DocumentEvent evt) {}

  /**
   * Filters inserted text and makes sure each : is separated by two digits each.
   */
  public void insertUpdate(DocumentEvent evt) {
    final String newText = getText();
    final int newCaretPos = getCaret().getDot();
    final int newTextLen = newText.length();

    String origText = mLastValidText; // text before insert

    final int origTextLen = origText.length();

    boolean origTextIsValid = true; // keeps track of the validity of the txt in the box

    int dot;

    int editPos = evt.getOffset();
    int editEnd = editPos + evt.getLength();

    // Eleven characters corresponds to "hh:mm:ss:ff". Any character other than a digit or colon
    // marks the text as invalid, and it is reverted to mLastValidText.
    if (newTextLen > 11 || newText.replaceAll("[0123456789:]", "").length() > 0) {
      origTextIsValid = false;
    }

    // Check if string is valid
    int firstColon = newText.indexOf(':');

    if (firstColon != -1) {
      // check so that we dont have more then two digits between colons at all
      for (int i = firstColon; i < newTextLen; i += 3) {
        // check so that we never have any "::" and that we have two digits
        if (newText.charAt(i) != ':' || (newTextLen > i+1&&newText.charAt(i+1) == ':')
          || (newTextLen > i+2&&newText.charAt(i+2) == ':')) {
          origTextIsValid = false;
          break;
        }
      }

      // correct two digits separated by colon check
      if (origTextIsValid) {
        dot = firstColon;
        int cnt = 1;
        while (true) {
          int nc = newText.indexOf(':', dot + 1);
          if (nc == -1)
            break; // may be the end but thats ok

          if (nc - dot != 3) {
            origTextIsValid = false;
            break;
          } else
            dot = nc;

          cnt++;

          if (cnt == 4) { // to many separators
            origTextIsValid = false;
            break;
          }
        }
      }

      // Typing the second digit of a group at the end automatically appends the next colon, for
      // example "12:3" becoming "12:34:".
      if (origTextIsValid && editPos == origTextLen && editEnd-editPos == 1 &&
          newTextLen > 2 && newTextLen < 11 && newText.charAt(newTextLen-3) == ':') {
        // a single char typed at the end completing two digits after a colon, so a new colon is appended
        origTextIsValid = false;
        origText = newText + ":";
      }
    }
    // no separators yet
    else {
      // The first two typed digits automatically get a colon appended. A third digit without any
      // colon is rejected.
      if (newTextLen == 2) {
        if (editEnd-editPos == 1) {
          origTextIsValid = false;
          origText = newText + ":";
        }
      } else if (newTextLen > 2)
        origTextIsValid = false;
    }

    // the text is set later since the document may not be changed while it notifies its listeners
    if (origTextIsValid == false) {
      final String f = origText;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setText(f);
        }
      });

    } else {
      mLastValidText = newText;
    }
  }


  public void removeUpdate(DocumentEvent evt) {
    final String newText = getText();
    final int newCaretPos = getCaret().getDot();
    final int newTextLen = newText.length();

    String origText = mLastValidText; // text before insert

    final int origTextLen = origText.length();

    boolean origTextIsValid = true; // keeps track of the validity of the txt in the box

    int editEnd = evt.getOffset() + evt.getLength();

    if (evt.getOffset() == newTextLen) {
      // its the end part so we do some checks on it
      if (newTextLen > 0 && newText.charAt(newTextLen-1) == ':') {
        // drop a colon left at the end
        origTextIsValid = false;
        origText = newText.substring(0, newTextLen-1);
      }
    }

    // the text is set later since the document may not be changed while it notifies its listeners
    if (origTextIsValid == false) {
      final String f = origText;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setText(f);
        }
      });

    } else {
      mLastValidText = getText();
    }
  }

  /**
   * Parse the textfield and create a corresponding value.
   * Text that is not complete restores the display of the current value.
   */
  public void fireActionPerformed() {
    String txt = getText();
    int textLen = txt.length();
    int fps = getFPS();

    // Only a complete "hh:mm:ss:ff" is parsed. Frames are converted to the first millisecond
    // that lies inside that frame.
    if (textLen == 11 && txt.matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d")) {
      String hours = txt.substring(0, 2);
      String mins = txt.substring(3, 5);
      String secs = txt.substring(6, 8);
      String frames = txt.substring(9);
      int ms = Integer.parseInt(hours) * 1000 * 60 * 60
        + Integer.parseInt(mins) * 1000 * 60
        + Integer.parseInt(secs) * 1000
        + (Integer.parseInt(frames) * 1000 + fps - 1) / fps;
      setValue(ms);
    } else {
      updateText();
    }

    super.fireActionPerformed();
  }

  public void focusGained(FocusEvent e) {
    if (isEditable())
      selectAll();
  }

  public void focusLost(FocusEvent e) {

  }

  static class FrameDocument extends PlainDocument {

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      // its a short version so allow it.
      if (str == null || str.length() > 11) {
        return;
      }
      super.insertString(offs, str, a);
    }

  }
}
