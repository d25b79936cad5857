// Stand-in for quicktime.app.view.QTComponent of QuickTime for Java (no registry serves QTJava).
package quicktime.app.view;

import java.awt.Component;

public interface QTComponent {
    Component asComponent();
}
