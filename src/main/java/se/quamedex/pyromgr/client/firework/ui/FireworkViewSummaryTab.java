/*
 * An empty summary panel: the constructor ignores its view argument and adds no components.
 */
package se.quamedex.pyromgr.client.firework.ui;

import javax.swing.JPanel;

import se.quamedex.pyromgr.client.firework.FireworkViewInterface;

public class FireworkViewSummaryTab extends JPanel {

    public FireworkViewSummaryTab(FireworkViewInterface fvi) {
        super();
    }

}
