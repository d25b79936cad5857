/*
 * Removes every character other than capitals, digits, space and . , ; : / + - from the dialog's
 * name field after each document change. The filtered text goes back through NameFilterTask on the
 * event thread, because a Swing document cannot be changed from inside its own listener callbacks.
 */
package se.quamedex.pyromgr.client.equipment;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

    /**
     *  Strips disallowed characters from the firework name field.
     */
    class NameFieldListener implements DocumentListener
    {
        final PanelControllerDPS2.DLDialog dialog;
        
        NameFieldListener(PanelControllerDPS2.DLDialog dialog)
        {
            this.dialog = dialog;
        }
        
        public void changedUpdate(DocumentEvent e)
        {
            validateName();
        }

        public void insertUpdate(DocumentEvent e)
        {
            validateName();
        }

        public void removeUpdate(DocumentEvent e)
        {
            validateName();
        }

        public void validateName()
        {
            // Lowercase letters are removed rather than uppercased, so typing "ab1" leaves "1".
            String text = dialog.mNameTF.getText().replaceAll("[^A-Z0-9.,;:/\\x20\\x2B\\x2D]", "");

            // Only reset the text when it changed, to avoid a recursion loop
            if (text.compareTo(dialog.mNameTF.getText()) != 0)
            {
                SwingUtilities.invokeLater(new NameFilterTask(this, text));
            }
        }
    }
