/*
 * Beeps and puts the filtered name back into the field on the event thread. The document events
 * this causes run the listener again, and it then finds nothing to strip.
 */
package se.quamedex.pyromgr.client.equipment;

import java.awt.Toolkit;

    class NameFilterTask implements Runnable
    {
        private final String name;
        private final NameFieldListener listener;
        
        NameFilterTask(NameFieldListener listener, String name)
        {
            this.listener = listener;
            this.name = name;
        }

        public void run()
        {
            Toolkit.getDefaultToolkit().beep();
            listener.dialog.mNameTF.setText(name);
        }
    }
