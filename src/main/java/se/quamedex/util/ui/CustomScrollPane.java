package se.quamedex.util.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 *
 * A custom JScrollPane that specifies the scrollbar policy.
 * On Mac OS X the scrollbars are always shown, elsewhere only as needed.
 */
public class CustomScrollPane extends JScrollPane {

  private static final int DEFAULTVSB;
  private static final int DEFAULTHSB;

  static {
    // Reads the os.name property, which the JVM always provides. The Mac check is a substring
    // match.
    boolean mac = System.getProperty("os.name").indexOf("Mac OS X") != -1;
    DEFAULTVSB = mac ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
    DEFAULTHSB = mac ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
  }

  public CustomScrollPane() {
    super(DEFAULTVSB, DEFAULTHSB);
  }

  public CustomScrollPane(Component view) {
    super(view, DEFAULTVSB, DEFAULTHSB);
  }
}
