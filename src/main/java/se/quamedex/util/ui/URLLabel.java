package se.quamedex.util.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

import se.quamedex.util.net.BrowserControl;

/**
 * A label that opens its text as an HTTP or mail URL when clicked.
 */
public class URLLabel extends JLabel implements MouseListener{
    /** Constant indicating a HTTP URL  type. */
    private static final int HTTP = 1;
    /** Constant indicating a mail URL type. */
    private static final int MAIL = 2;
    
    /** The original color of the text.*/
    private Color mColor;
    /** The original font of the text.*/
    private Font mMyFont;
    
    /** The type of this label. */
    private int mType;
    
    protected URLLabel(String text){
        super(text);
        addMouseListener(this);
    }
    
    public static URLLabel createHTTPLabel(String text){
        URLLabel label = new URLLabel(text);
        label.setType(HTTP);
        return label;
    }
    
    public static URLLabel createMailLabel(String text){
        URLLabel label = new URLLabel(text);
        label.setType(MAIL);
        return label;
    }
    
    /**
     * Returns the type of this label, either HTTP or MAIL.
     */
    protected int getType(){
        return mType;
    }
    
    /**
     * Sets the type of this label, either HTTP or MAIL.
     *
     * @param type the type tha this label should have.
     */
    protected void setType(int type){
        mType = type;
    }
    
    /** Implementation of MouseListener interface. */
    public void mouseClicked(MouseEvent event){
        String url = this.getText().trim();
        if(url.length() == 0)
            return;
        
        if(getType() == HTTP){
            if(!url.startsWith("http") || url.indexOf("://") == -1){
                url = "http://"+url;
            }
        }else if(getType() == MAIL){
            url = "mailto:"+url;
        }
        
        BrowserControl.displayURL(url);
    }
    
    /* Implementation of MouseListener interface. */
    public void mouseEntered(MouseEvent event){
        // Saves the current color and font so that mouseExited can restore them. Exit is assumed
        // to follow an enter.
        mColor = getForeground();
        mMyFont = getFont();
        // Keeps bold if it is set and adds italic as a hover cue.
        setFont(mMyFont.deriveFont((mMyFont.isBold() ? Font.BOLD:Font.PLAIN) | Font.ITALIC));
        setForeground(Color.BLUE);
        repaint();
    }
    
    /* Implementation of MouseListener interface. */
    public void mouseExited(MouseEvent event){
        setFont(mMyFont);
        setForeground(mColor);
        repaint();
    }
    
    /* Implementation of MouseListener interface. */
    public void mousePressed(MouseEvent event){
    }
    
    /* Implementation of MouseListener interface. */
    public void mouseReleased(MouseEvent event){
    }
    
}
