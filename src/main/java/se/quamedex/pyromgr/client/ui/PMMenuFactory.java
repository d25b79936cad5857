/*
 * Builds the application's Swing menu bars and the actions behind every menu item, and sends each
 * menu command to the frame that was last made active. A single lazily created instance first
 * creates all actions, then assembles the main menu bar. Menu bars for other frames are built on
 * demand by getFrameMenuBar, which picks a layout from the frame's type, or the full bar on Mac OS
 * X. The menu items of every bar wrap the same shared action objects, whose isEnabled overrides
 * consult mActiveFrame and the connection and key state that Pyro_Manager holds. setActiveFrame
 * must be called when a frame becomes active, so that the actions target it and it receives its
 * menu bar.
 */
package se.quamedex.pyromgr.client.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.admin.ui.AdministrationView;
import se.quamedex.pyromgr.client.contacts.ContactsBrowserInterface;
import se.quamedex.pyromgr.client.event.EventBrowserInterface;
import se.quamedex.pyromgr.client.event.EventViewInterface;
import se.quamedex.pyromgr.client.firework.FireworkBrowserInterface;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import se.quamedex.pyromgr.client.location.LocationBrowserInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.ui.StockWindow;

public class PMMenuFactory
{
    /**
     * The single shared instance: created on the first getInstance call and returned by every
     * later call.
     */
    private static PMMenuFactory staticInstance   = null;

    /**
     * Each action field is created once in initActions and shared by every menu bar. A
     * CustomMenuItem built later only wraps one of these objects, so several bars can show the
     * same action, and the same action handles the command in each of them.
     */
    protected BaseAction         newAction;
    protected BaseAction         newFwkAction;
    protected BaseAction         newOrderAction;
    protected BaseAction         newContactAction;
    protected BaseAction         newContactFullNameAction;
    protected BaseAction         newEventAction;
    protected BaseAction         newEventFullNameAction;
    protected BaseAction         newToDoAction;
    protected BaseAction         openAction;
    protected BaseAction         closeAction;
    protected BaseAction         saveAction;
    protected BaseAction         saveAsAction;
    protected BaseAction         pageSetupAction;
    protected BaseAction         printAction;
    protected BaseAction         quitAction;
    protected BaseAction         undoAction;
    protected BaseAction         redoAction;
    protected BaseAction         cutAction;
    protected BaseAction         copyAction;
    protected BaseAction         pasteAction;
    protected BaseAction         clearAction;
    protected BaseAction         selectAllAction;
    protected BaseAction         prefsAction;
    protected BaseAction         aboutAction;
    protected BaseAction         offlineAction;
    protected BaseAction         addIgnAction;
    protected BaseAction         delIgnAction;
    protected BaseAction         dupIgnAction;
    protected BaseAction         addPodAction;
    protected BaseAction         addRackAction;
    protected BaseAction         deSelMusicAction;
    protected BaseAction         selMusicAction;
    protected BaseAction         resetAction;
    protected BaseAction         runAction;
    protected BaseAction         stopAction;
    protected BaseAction         fwkPropsAction;
    protected BaseAction         impFwkAction;
    protected BaseAction         dlFwToPanelAction;
    protected BaseAction         ulFwFromPanelAction;
    protected BaseAction         impStkAction;
    protected BaseAction         newEffectAction;
    protected BaseAction         newChainAction;
    protected BaseAction         editFxAction;
    protected BaseAction         coFxAction;
    protected BaseAction         impContactsAction;
    protected BaseAction         impEventsAction;
    protected BaseAction         viewEvtAction;
    protected BaseAction         viewFwkAction;
    protected BaseAction         viewStkAction;
    protected BaseAction         viewContactsAction;
    protected BaseAction         viewOrdersAction;
    protected BaseAction         viewEquipmentAction;
    protected BaseAction         viewToDoAction;
    protected BaseAction         viewForumAction;
    protected BaseAction         viewFilesAction;
    protected BaseAction         viewAdminToolsAction;
    protected BaseAction         viewLocationsAction;

    /**
     * The full menu bar built when running on Mac OS X. initMenus stores it here and returns
     * early, so on that platform mainMenuBar stays null.
     */
    protected static JMenuBar mainMenuBarX= null;
    /**
     * The menu bar for the Pyro_Manager frame on other platforms. initMenus builds it once, and
     * getFrameMenuBar hands out this same object rather than building a new one.
     */
    protected static JMenuBar mainMenuBar = null;

    /**
     * These hold the top-level menus of the most recently built full bar. initMacOSXMenu reassigns
     * fileMenu, editMenu, fireworkMenu, stockMenu, viewMenu and helpMenu on every call, and
     * initMenus reassigns the file, edit, view and help fields. The per-frame builders use local
     * variables and leave these fields unchanged.
     */
    protected CustomMenu      fileMenu;
    protected CustomMenu      editMenu;
    protected CustomMenu      fireworkMenu;
    protected CustomMenu      stockMenu;
    protected CustomMenu      viewMenu;
    protected CustomMenu      windowsMenu;
    protected CustomMenu      helpMenu;
    protected CustomMenu      fwkFileMenu;
    protected CustomMenu      fwkEditMenu;
    protected CustomMenu      fwkFireworkMenu;
    protected CustomMenu      stockFileMenu;
    protected CustomMenu      stockEditMenu;
    protected CustomMenu      contactFileMenu;
    protected CustomMenu      contactEditMenu;

    /**
     * The frame that receives menu commands. It is set only by setActiveFrame, which rejects null,
     * so it is null until the first call. Most actions check for that case before they use it.
     */
    protected PMFrame         mActiveFrame;

    /**
     * The two labels the combined run/pause item switches between. They are static, so they are
     * read from FireworkStrings only once and are kept for later instances.
     */
    private static String     sRunString   = null;
    private static String     sPauseString = null;

    /*
     * Constructor
     */
    protected PMMenuFactory ()
    {
        // All actions and the main menu bar are built here, at construction. The locale and
        // platform flag in effect at that moment decide the labels and which main bar is created.
        init();
    }

    /**
     * The instance is created lazily: the first call runs the constructor, which loads the bundles
     * and builds the menus. Every later call returns that same object without building anything
     * again.
     */
    public static PMMenuFactory getInstance ()
    {
        if (staticInstance == null)
            staticInstance= new PMMenuFactory();

        return staticInstance;
    }

    private void init ()
    {
        // The order matters because initMenus wraps the action fields in CustomMenuItem objects.
        // If the menus were built first, those items would be handed null actions.
        initActions();
        initMenus();
    }

    private void initActions ()
    {
        /*
         * Strings
         */
        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        ResourceBundle cFireworkStringsFile =ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());

        // getMenuShortcutKeyMask returns an old-style InputEvent mask: CTRL_MASK (2) on most
        // platforms and META_MASK (4) on Mac OS X. Adding 1 sets the SHIFT_MASK bit. For example,
        // 2 + 1 = 3 gives Ctrl+Shift, and 4 + 1 = 5 gives Command+Shift.
        int menuShortcutKey =Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // The two timer labels are loaded only while sRunString is still null. Any later
        // construction reuses the labels from the first one, even if the user's locale has changed
        // since.
        if(cResourceFile != null && sRunString == null)
        {
            sRunString= cFireworkStringsFile.getString("runTimerItem");
            sPauseString= cFireworkStringsFile.getString("pauseTimerItem");
        }

        /*
         * Actions
         */
        newAction= new NewAction(cResourceFile.getString("newItem"), KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKey));

        // The +1 adds Shift, so this is shortcut+Shift+F, for example Ctrl+Shift+F on a platform
        // whose shortcut key is Ctrl.
        newFwkAction= new NewFwkAction(cResourceFile.getString("newFireworkItem"), KeyStroke.getKeyStroke(KeyEvent.VK_F, menuShortcutKey+1));

        // New Order uses shortcut+Shift+O, which keeps it distinct from Open below, which uses
        // plain shortcut+O.
        newOrderAction= new NewOrderAction(cResourceFile.getString("newOrderItem"), KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKey+1));

        newContactAction= new NewContactAction(cResourceFile.getString("newContactItem"), KeyStroke.getKeyStroke(KeyEvent.VK_K, menuShortcutKey+1));

        // This is a second NewContactAction with a longer label, used by the contacts browser's
        // File menu. It has the same keystroke as newContactAction, but the bars built here never
        // place both in one bar.
        newContactFullNameAction =
                               new NewContactAction(
                                       cResourceFile.getString("newContactFullNameItem"),
                                       KeyStroke.getKeyStroke(KeyEvent.VK_K, menuShortcutKey+1));

        newEventAction= new NewEventAction(cResourceFile.getString("newEventItem"), KeyStroke.getKeyStroke(KeyEvent.VK_E, menuShortcutKey+1));

        // This mirrors the contact pair above: the same action class and keystroke as
        // newEventAction, with the longer label used in the events browser bar.
        newEventFullNameAction =
                         new NewEventAction(
                                 cResourceFile.getString("newEventFullNameItem"),
                                 KeyStroke.getKeyStroke(KeyEvent.VK_E, menuShortcutKey+1));

        newToDoAction= new NewToDoAction(cResourceFile.getString("newToDoItem"), KeyStroke.getKeyStroke(KeyEvent.VK_T, menuShortcutKey+1));

        openAction= new OpenAction(cResourceFile.getString("openItem"), KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKey));

        // The binding is shortcut+W, and the action closes whichever frame is active.
        closeAction= new CloseAction(cResourceFile.getString("closeItem"), KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcutKey));

        saveAction= new SaveAction(cResourceFile.getString("saveItem"), KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKey));

        // Save As is created without a keystroke, so only the name-only BaseAction constructor is
        // used.
        saveAsAction= new SaveAsAction(cResourceFile.getString("saveAsItem"));

        // The action is given the whole bundle rather than a single label, because its name
        // switches between the work-offline and work-online texts while the program runs.
        offlineAction= new OfflineAction( cResourceFile);

        // Page Setup is shortcut+Shift+P, paired with Print on plain shortcut+P.
        pageSetupAction= new PageSetupAction(cResourceFile.getString("pageSetupItem"), KeyStroke.getKeyStroke(KeyEvent.VK_P, menuShortcutKey+1));

        printAction= new PrintAction(cResourceFile.getString("printItem"), KeyStroke.getKeyStroke(KeyEvent.VK_P, menuShortcutKey));

        quitAction= new QuitAction(cResourceFile.getString("quitItem"), KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuShortcutKey));

        // Undo and redo each receive both their normal label and the alternate label from the
        // bundle. Redo is the Shift variant of the undo key, shortcut+Shift+Z.
        undoAction= new UndoAction(cResourceFile.getString("undoItem"), cResourceFile.getString("cantUndoItem"), KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuShortcutKey));

        redoAction= new RedoAction(cResourceFile.getString("redoItem"), cResourceFile.getString("cantRedoItem"), KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuShortcutKey+1));

        cutAction= new CutAction(cResourceFile.getString("cutItem"), KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutKey));

        copyAction= new CopyAction(cResourceFile.getString("copyItem"), KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutKey));

        pasteAction= new PasteAction(cResourceFile.getString("pasteItem"), KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutKey));

        clearAction= new ClearAction(cResourceFile.getString("clearItem"));

        selectAllAction= new SelectAllAction(cResourceFile.getString("selectAllItem"), KeyStroke.getKeyStroke(KeyEvent.VK_A, menuShortcutKey));

        impFwkAction= new ImpFwkAction(cResourceFile.getString("importFirework"));

        impStkAction= new ImpStkAction(cResourceFile.getString("importStock"));

        impContactsAction= new ImpContactsAction(cResourceFile.getString("importContacts"));

        impEventsAction= new ImpEventsAction(cResourceFile.getString("importEvents"));

        // A modifier of 0 binds the bare Space key, and Delete below is also bare, with no
        // shortcut key held. Duplicate ignition, by contrast, uses shortcut+D.
        addIgnAction= new AddIgnitionAction(cFireworkStringsFile.getString("addIgnItem"), KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));

        delIgnAction= new DelIgnitionAction(cFireworkStringsFile.getString("delIgnItem"), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        dupIgnAction= new DupIgnitionAction(cFireworkStringsFile.getString("dupIgnItem"), KeyStroke.getKeyStroke(KeyEvent.VK_D, menuShortcutKey));

        addPodAction= new AddPodAction(cFireworkStringsFile.getString("addPodItem"));

        addRackAction= new AddRackAction(cFireworkStringsFile.getString("addRackItem"));

        // The label is the shared properties string with "..." appended. Checking out effects
        // builds its label the same way.
        fwkPropsAction= new FireworkPropertiesAction(cResourceFile.getString("propertiesItem") + "...");

        deSelMusicAction= new DeselMusicAction(cFireworkStringsFile.getString("deSelMusicItem"));

        selMusicAction= new SelectMusicAction(cFireworkStringsFile.getString("selMusicItem"));

        resetAction= new ResetTimerAction(cFireworkStringsFile.getString("resetTimerItem"));

        // The action starts with the run label. RunOrPauseAction.isEnabled replaces it whenever
        // the active frame's run and pause state changes.
        runAction= new RunOrPauseAction(sRunString, KeyStroke.getKeyStroke(KeyEvent.VK_R, menuShortcutKey));

        stopAction= new StopAction(cFireworkStringsFile.getString("stopTimerItem"));

        prefsAction= new PrefsAction(cResourceFile.getString("prefsItem"));

        viewEvtAction= new ViewEventsAction(cResourceFile.getString("viewEvents"));

        viewFwkAction= new ViewFireworksAction(cResourceFile.getString("viewFireworks"));

        viewStkAction= new ViewStockAction(cResourceFile.getString("viewStock"));

        viewContactsAction= new ViewContactsAction(cResourceFile.getString("viewContacts"));

        viewOrdersAction= new ViewOrdersAction(cResourceFile.getString("viewOrders"));

        viewEquipmentAction= new ViewEquipmentAction(cResourceFile.getString("viewEquipment"));

        viewLocationsAction= new ViewLocationsAction(cResourceFile.getString("viewLocations"));

        viewToDoAction= new ViewToDoAction(cResourceFile.getString("viewToDo"));

        viewForumAction= new ViewForumAction(cResourceFile.getString("viewForum"));

        viewFilesAction= new ViewFilesAction(cResourceFile.getString("viewFiles"));

        viewAdminToolsAction= new ViewAdminToolsAction(cResourceFile.getString("viewAdminTools"));

        aboutAction= new AboutAction(cResourceFile.getString("aboutItem"));

        /*
         * Now for the stock actions
         */
        cResourceFile =ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());

        newEffectAction= new NewEffectAction(cResourceFile.getString("newEffectItem"));

        newChainAction= new NewChainAction(cResourceFile.getString("newChainItem"));

        editFxAction= new EditEffectAction(cResourceFile.getString("editEffectItem"));

        coFxAction= new CheckOutEffectsAction(cResourceFile.getString("checkoutEffects") + "...");

        dlFwToPanelAction= new DownloadFwkAction(cFireworkStringsFile.getString("downloadFirework"));

        ulFwFromPanelAction= new UploadFwkAction(cFireworkStringsFile.getString("uploadFirework"));
    }

    /**
     * Create and return new menu bar for Mac OS X
     *
     * @return the new menu bar
     */
    private JMenuBar initMacOSXMenu()
    {
        JMenuBar menuBar= null;

        // Every call builds a brand-new bar with fresh menu items wrapped around the shared
        // actions. It also reassigns the top-level menu fields, so those fields always refer to
        // the most recently built bar.
        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        menuBar= new JMenuBar();

        /* File, always available */
        fileMenu= new CustomMenu(cResourceFile.getString("menuFile"));

        /* New, always available */
        CustomMenu newMenu= new CustomMenu(cResourceFile.getString("fileNewMenu"));

        // The New submenu holds order, event and firework entries, then a separator, then contact
        // and to-do. The order and to-do actions always report themselves disabled.
        newMenu.add(new CustomMenuItem(newOrderAction));
        newMenu.add(new CustomMenuItem(newEventAction));
        newMenu.add(new CustomMenuItem(newFwkAction));
        newMenu.addSeparator();
        newMenu.add(new CustomMenuItem(newContactAction));
        newMenu.add(new CustomMenuItem(newToDoAction));

        /* Add new submenu */
        fileMenu.add(newMenu);

        // Unlike the main bar for other platforms, this File menu has Close, Save and Save As and
        // no Quit. It ends with the offline toggle.
        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(impContactsAction));
        fileMenu.add(new CustomMenuItem(impFwkAction));
        fileMenu.add(new CustomMenuItem(impStkAction));
        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(closeAction));
        fileMenu.add(new CustomMenuItem(saveAction));
        fileMenu.add(new CustomMenuItem(saveAsAction));
        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(pageSetupAction));
        fileMenu.add(new CustomMenuItem(printAction));
        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(offlineAction));

        menuBar.add(fileMenu);

        /* Edit, always enabled */
        editMenu= new CustomMenu(cResourceFile.getString("menuEdit"));

        // This Edit menu has no Preferences entry, unlike the Edit menu built by initMenus for
        // other platforms.
        editMenu.add(new CustomMenuItem(undoAction));
        editMenu.add(new CustomMenuItem(redoAction));
        editMenu.addSeparator();
        editMenu.add(new CustomMenuItem(cutAction));
        editMenu.add(new CustomMenuItem(copyAction));
        editMenu.add(new CustomMenuItem(pasteAction));
        editMenu.add(new CustomMenuItem(clearAction));
        editMenu.addSeparator();
        editMenu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(editMenu);

        /* Firework, always enabled */
        fireworkMenu= new CustomMenu(cResourceFile.getString("menuFirework"));

        // The items are grouped as ignitions, pods and racks, firework properties, music, the
        // timer controls, and panel download/upload. createFireworkMenuBar builds the same list.
        fireworkMenu.add(new CustomMenuItem(addIgnAction));
        fireworkMenu.add(new CustomMenuItem(delIgnAction));
        fireworkMenu.add(new CustomMenuItem(dupIgnAction));
        fireworkMenu.addSeparator();
        fireworkMenu.add(new CustomMenuItem(addPodAction));
        fireworkMenu.add(new CustomMenuItem(addRackAction));
        fireworkMenu.addSeparator();
        fireworkMenu.add(new CustomMenuItem(fwkPropsAction));
        fireworkMenu.addSeparator();
        fireworkMenu.add(new CustomMenuItem(deSelMusicAction));
        fireworkMenu.add(new CustomMenuItem(selMusicAction));
        fireworkMenu.addSeparator();
        fireworkMenu.add(new CustomMenuItem(resetAction));
        fireworkMenu.add(new CustomMenuItem(runAction));
        fireworkMenu.add(new CustomMenuItem(stopAction));
        fireworkMenu.addSeparator();
        fireworkMenu.add(new CustomMenuItem(dlFwToPanelAction));
        fireworkMenu.add(new CustomMenuItem(ulFwFromPanelAction));

        menuBar.add(fireworkMenu);

        /* Stock, always enabled */
        stockMenu= new CustomMenu(cResourceFile.getString("menuStock"));

        stockMenu.add(new CustomMenuItem(newEffectAction));
        stockMenu.add(new CustomMenuItem(newChainAction));
        stockMenu.addSeparator();
        stockMenu.add(new CustomMenuItem(editFxAction));
        stockMenu.addSeparator();
        stockMenu.add(new CustomMenuItem(coFxAction));
        // The stock menu is enabled explicitly here. Whether each of its items is usable is still
        // decided by the isEnabled override of its own action.
        stockMenu.setEnabled(true);

        menuBar.add(stockMenu);

        /* View, always enabled */
        viewMenu= new CustomMenu(cResourceFile.getString("viewMenu"));

        viewMenu.add(new CustomMenuItem(viewEvtAction));
        viewMenu.add(new CustomMenuItem(viewContactsAction));
        viewMenu.add(new CustomMenuItem(viewOrdersAction));
        viewMenu.add(new CustomMenuItem(viewLocationsAction));
        viewMenu.addSeparator();
        viewMenu.add(new CustomMenuItem(viewFwkAction));
        viewMenu.add(new CustomMenuItem(viewStkAction));
        viewMenu.add(new CustomMenuItem(viewEquipmentAction));
        viewMenu.addSeparator();
        viewMenu.add(new CustomMenuItem(viewFilesAction));
        viewMenu.add(new CustomMenuItem(viewAdminToolsAction));

        menuBar.add(viewMenu);

        /* Help, always enabled */
        helpMenu= new CustomMenu(cResourceFile.getString("menuHelp"));
        // JMenu.add returns the item it was given, so the placeholder entry from noHelpItem can be
        // disabled right away. This bar has no About item.
        JMenuItem tmpMenuItem= helpMenu.add(new JMenuItem(cResourceFile.getString("noHelpItem")));

        tmpMenuItem.setEnabled(false);

        menuBar.add(helpMenu);

        return menuBar;
    }

    private void initMenus ()
    {
        // On Mac OS X the full bar goes into mainMenuBarX and the method returns early.
        // mainMenuBar therefore stays null, and frames get their bars from the Mac branch of
        // getFrameMenuBar instead.
        if (Pyro_Manager.isRunningOnOSX)
        {
            mainMenuBarX= initMacOSXMenu();
            return;
        }

        // This main bar for other platforms holds only File, Edit, View and Help. The Firework and
        // Stock menus appear only on the FireworkView and StockWindow bars.
        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        mainMenuBar= new JMenuBar();

        /*
         * File, always available
         */
        fileMenu= new CustomMenu(cResourceFile.getString("menuFile"));

        CustomMenu newMenu= new CustomMenu(cResourceFile.getString("fileNewMenu"));

        newMenu.add(new CustomMenuItem(newOrderAction));
        newMenu.add(new CustomMenuItem(newEventAction));
        newMenu.add(new CustomMenuItem(newFwkAction));
        newMenu.addSeparator();
        newMenu.add(new CustomMenuItem(newContactAction));
        newMenu.add(new CustomMenuItem(newToDoAction));

        fileMenu.add(newMenu);

        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(impContactsAction));
        fileMenu.add(new CustomMenuItem(impFwkAction));
        fileMenu.add(new CustomMenuItem(impStkAction));
        fileMenu.addSeparator();
        // Unlike the Mac File menu, this one has no Close, Save or Save As. It does end with Quit,
        // after the offline toggle.
        fileMenu.add(new CustomMenuItem(pageSetupAction));
        fileMenu.add(new CustomMenuItem(printAction));
        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(offlineAction));
        fileMenu.addSeparator();
        fileMenu.add(new CustomMenuItem(quitAction)); // Not in the Mac OS X menu

        mainMenuBar.add(fileMenu);

        /*
         * Edit, always enabled
         */
        editMenu= new CustomMenu(cResourceFile.getString("menuEdit"));

        editMenu.add(new CustomMenuItem(undoAction));
        editMenu.add(new CustomMenuItem(redoAction));
        editMenu.addSeparator();
        editMenu.add(new CustomMenuItem(cutAction));
        editMenu.add(new CustomMenuItem(copyAction));
        editMenu.add(new CustomMenuItem(pasteAction));
        editMenu.add(new CustomMenuItem(clearAction));
        editMenu.addSeparator();
        editMenu.add(new CustomMenuItem(selectAllAction));
        editMenu.addSeparator();
        // On this platform Preferences sits at the bottom of the Edit menu.
        editMenu.add(new CustomMenuItem(prefsAction));

        mainMenuBar.add(editMenu);

        /*
         * View, always enabled
         */
        viewMenu= new CustomMenu(cResourceFile.getString("viewMenu"));

        viewMenu.add(new CustomMenuItem(viewEvtAction));
        viewMenu.add(new CustomMenuItem(viewContactsAction));
        viewMenu.add(new CustomMenuItem(viewOrdersAction));
        viewMenu.add(new CustomMenuItem(viewLocationsAction));
        viewMenu.addSeparator();
        viewMenu.add(new CustomMenuItem(viewFwkAction));
        viewMenu.add(new CustomMenuItem(viewStkAction));
        viewMenu.add(new CustomMenuItem(viewEquipmentAction));
        viewMenu.addSeparator();
        viewMenu.add(new CustomMenuItem(viewFilesAction));
        viewMenu.add(new CustomMenuItem(viewAdminToolsAction));

        mainMenuBar.add(viewMenu);

        /*
         * Help, always enabled
         */
        helpMenu= new CustomMenu(cResourceFile.getString("menuHelp"));
        // On this platform the Help menu holds the About item, instead of the disabled placeholder
        // used on Mac OS X.
        helpMenu.add(new CustomMenuItem(aboutAction));

        mainMenuBar.add(helpMenu);
    }

    protected JMenuBar createAdminToolsMenuBar ()
    {
        // Every call returns a new bar with fresh items around the shared actions. The File menu
        // has only Close, Page Setup and Print, followed by the common Edit menu.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createContactBrowserMenuBar ()
    {
        // The File menu starts with the long-label new-contact action and the contact import. Both
        // require a HASP key, an active connection and online mode before they are enabled.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(newContactFullNameAction));
        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(impContactsAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createEventsBrowserMenuBar ()
    {
        // The events browser gets the long-label new-event action and the event import. Its
        // ImpEventsAction always reports itself disabled.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(newEventFullNameAction));
        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(impEventsAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createEventViewMenuBar ()
    {
        // Event views get Close, Save, Save As, Page Setup and Print, and no New or Open entry.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(saveAction));
        menu.add(new CustomMenuItem(saveAsAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createFireworkBrowserMenuBar ()
    {
        // The firework browser's File menu uses the frame-delegated NewAction, so what New creates
        // is decided by the browser itself.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(newAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createFireworkMenuBar ()
    {
        // This is the richest per-frame bar: the File menu includes Open, Save and Save As, and
        // the Firework menu repeats the Mac Firework menu item for item.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(newAction));
        menu.add(new CustomMenuItem(openAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(closeAction));
        menu.add(new CustomMenuItem(saveAction));
        menu.add(new CustomMenuItem(saveAsAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        /* Firework, always enabled */
        menu= new CustomMenu(cResourceFile.getString("menuFirework"));

        menu.add(new CustomMenuItem(addIgnAction));
        menu.add(new CustomMenuItem(delIgnAction));
        menu.add(new CustomMenuItem(dupIgnAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(addPodAction));
        menu.add(new CustomMenuItem(addRackAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(fwkPropsAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(deSelMusicAction));
        menu.add(new CustomMenuItem(selMusicAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(resetAction));
        menu.add(new CustomMenuItem(runAction));
        menu.add(new CustomMenuItem(stopAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(dlFwToPanelAction));
        menu.add(new CustomMenuItem(ulFwFromPanelAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createLocationsBrowserMenuBar ()
    {
        // The locations browser gets the same layout as the firework browser, with New delegated
        // to the frame.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(newAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        menu.add(new CustomMenuItem(undoAction));
        menu.add(new CustomMenuItem(redoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        return menuBar;
    }

    protected JMenuBar createStockMenuBar ()
    {
        // The Stock menu at the end lists the same effect and checkout actions as the Mac Stock
        // menu.
        JMenuBar menuBar= new JMenuBar();

        ResourceBundle cResourceFile =ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

        /* File, always available */
        CustomMenu menu= new CustomMenu(cResourceFile.getString("menuFile"));

        menu.add(new CustomMenuItem(closeAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(pageSetupAction));
        menu.add(new CustomMenuItem(printAction));

        menuBar.add(menu);

        /* Edit, always available */
        menu= new CustomMenu(cResourceFile.getString("menuEdit"));

        // This Edit menu has Undo but no Redo, unlike every other bar built here.
        menu.add(new CustomMenuItem(undoAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(cutAction));
        menu.add(new CustomMenuItem(copyAction));
        menu.add(new CustomMenuItem(pasteAction));
        menu.add(new CustomMenuItem(clearAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(selectAllAction));

        menuBar.add(menu);

        /* Stock, always enabled */
        menu= new CustomMenu(cResourceFile.getString("menuStock"));

        menu.add(new CustomMenuItem(newEffectAction));
        menu.add(new CustomMenuItem(newChainAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(editFxAction));
        menu.addSeparator();
        menu.add(new CustomMenuItem(coFxAction));

        menuBar.add(menu);

        return menuBar;
    }

    public JMenuBar getFrameMenuBar (PMFrame frame)
    {
        // A null frame is rejected with an explicit NullPointerException rather than falling
        // through to the type checks.
        if (frame == null)
            throw new NullPointerException("getFrameMenuBar was called with null frame!");

        // A frame that already has a bar gets that bar back unchanged. Each frame therefore keeps
        // the first bar it was given, and later calls never rebuild it.
        JMenuBar menu= frame.getJMenuBar();

        if (menu != null)
            return menu;

        /* On Mac OS X every frame gets the full menu bar */
        if (Pyro_Manager.isRunningOnOSX)
            return initMacOSXMenu();

        // The first matching check wins, so the order matters for a frame that implements several
        // of these types. Only the Pyro_Manager frame receives the shared mainMenuBar; every other
        // branch builds a new bar.
        if (frame instanceof Pyro_Manager)
            return mainMenuBar;

        else if (frame instanceof FireworkView)
            return createFireworkMenuBar();

        else if (frame instanceof StockWindow)
            return createStockMenuBar();

        else if (frame instanceof FireworkBrowserInterface)
            return createFireworkBrowserMenuBar();

        else if (frame instanceof AdministrationView)
            return createAdminToolsMenuBar();

        else if (frame instanceof ContactsBrowserInterface)
            return createContactBrowserMenuBar();

        else if (frame instanceof EventBrowserInterface)
            return createEventsBrowserMenuBar();

        else if (frame instanceof EventViewInterface)
            return createEventViewMenuBar();

        else if (frame instanceof LocationBrowserInterface)
            return createLocationsBrowserMenuBar();

        // Frames of any other type get null, and setActiveFrame then leaves them without a bar.
        return null;
    }

    public void setActiveFrame (PMFrame frame)
    {
        if (frame == null)
            throw new NullPointerException("setActiveFrame was called with null frame!");

        // Once stored, every action routes its commands to this frame. getFrameMenuBar returns the
        // frame's existing bar whenever there is one, so the old and new bars differ only when the
        // frame has none yet. For example, on a FireworkView's first activation the old bar is
        // null and a new one is set; on the next activation the same bar comes back and nothing
        // changes. If no layout matches the frame's type, both values are null and nothing is set.
        mActiveFrame= frame;

        /* The menu bar the frame currently has, if any */
        JMenuBar oldMenuBar =mActiveFrame.getJMenuBar();

        /* The menu bar the frame should have */
        JMenuBar menuBar =getFrameMenuBar(frame);

        /* Only replace the menu bar if it differs */
        if (oldMenuBar != menuBar)
        {
            /* Set the menu bar */
            frame.setJMenuBar(menuBar);
        }
    }

    /*
     * Action implementations
     */
    class NewAction extends BaseAction
    {

        public NewAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        /**
         * The command goes to the active frame and is silently ignored while no frame has been
         * activated.
         */
        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doNew();}

        /**
         * The item is enabled only when a frame is active and that frame reports New as available.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isNewEnabled());}
    }

    class NewContactAction extends BaseAction
    {

        public NewContactAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e)
        {
            // The active frame is not used here: the contact is created through Pyro_Manager for
            // the current connection.
            Pyro_Manager.createNewContact(Pyro_Manager.getConnection());
        }

        /**
         * The item needs a HASP key, an active connection and online mode. Because &&
         * short-circuits, isOffline is only asked once hasActiveConnection has returned true.
         */
        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class NewEventAction extends BaseAction
    {

        public NewEventAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e)
        {
            // Like NewContactAction, this ignores the active frame and creates the event through
            // Pyro_Manager for the current connection.
            Pyro_Manager.createNewEvent(Pyro_Manager.getConnection());
        }

        /**
         * The enablement rule matches NewContactAction: a key, an active connection, and the
         * connection not offline.
         */
        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class NewFwkAction extends BaseAction
    {

        public NewFwkAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e)
        {
            // The connection's stock is requested first, then a new FireworkView is created for
            // the same connection.
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            connection.getStock();
            FireworkView.create(Pyro_Manager.getConnection());
        }

        /**
         * Only an active connection is needed. The item stays enabled while offline and without a
         * HASP key.
         */
        public boolean isEnabled () {return Pyro_Manager.hasActiveConnection();}
    }

    class NewOrderAction extends BaseAction
    {

        public NewOrderAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        /**
         * The command is passed straight to BaseAction, and isEnabled below always returns false.
         * NewToDoAction follows the same pattern.
         */
        public void actionPerformed (ActionEvent e) {super.actionPerformed(e);}

        public boolean isEnabled () {return false;}
    }

    class NewToDoAction extends BaseAction
    {

        public NewToDoAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {super.actionPerformed(e);}

        public boolean isEnabled () {return false;}
    }

    class CheckOutEffectsAction extends BaseAction
    {

        public CheckOutEffectsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface pcConn =Pyro_Manager.getConnection();

            // This goes through the connection's stock, not the active frame. The enablement rule
            // is the same key, connection and online check used for new contacts.
            pcConn.getStock().checkOutEffects();
        }

        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class EditEffectAction extends BaseAction
    {

        public EditEffectAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doEditEffect();}

        /**
         * The item needs an active connection plus a frame that reports effect editing as
         * available; online mode is not required.
         */
        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && mActiveFrame != null && mActiveFrame.isEditEffectEnabled());}
    }

    class NewEffectAction extends BaseAction
    {

        public NewEffectAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doNewEffect();}

        /**
         * Creating an effect needs online mode but no HASP key, and the active frame has to allow
         * it. NewChainAction uses the same rule.
         */
        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline() && mActiveFrame != null && mActiveFrame.isNewEffectEnabled());}
    }

    class NewChainAction extends BaseAction
    {

        public NewChainAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doNewChain();}

        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline() && mActiveFrame != null && mActiveFrame.isNewChainEnabled());}
    }

    class OpenAction extends BaseAction
    {

        public OpenAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doOpen();}

        /**
         * Open needs an active connection in addition to the frame allowing it.
         */
        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && mActiveFrame != null && mActiveFrame.isOpenEnabled());}
    }

    class CloseAction extends BaseAction
    {

        public CloseAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doClose();}

        /**
         * Close depends only on the active frame, so it stays usable without a connection.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isCloseEnabled());}
    }

    class SaveAction extends BaseAction
    {

        public SaveAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doSave();}

        /**
         * Save needs a HASP key and an active connection, but it remains enabled while offline if
         * the frame allows it. Save As uses the same rule.
         */
        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && mActiveFrame != null && mActiveFrame.isSaveEnabled());}
    }

    class SaveAsAction extends BaseAction
    {

        public SaveAsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doSaveAs();}

        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && mActiveFrame != null && mActiveFrame.isSaveAsEnabled());}
    }

    class OfflineAction extends BaseAction
    {
        /**
         * The two labels start empty and are filled from the bundle in the constructor.
         */
        private String mOfflineString= "";
        private String mOnlineString = "";

        private OfflineAction (ResourceBundle cResourceFile)
        {
            // The action is created with an empty name. Its real label is set by isEnabled each
            // time that method runs.
            super("");
            mOfflineString= cResourceFile.getString("menuFileWorkOffline");
            mOnlineString= cResourceFile.getString("menuFileWorkOnline");
        }

        public void actionPerformed (ActionEvent e) {Pyro_Manager.toggleOffline();}

        public boolean isEnabled ()
        {
            // With no connection the item is disabled, and the label keeps whatever value was last
            // set.
            ServerConnectionInterface pcConn =Pyro_Manager.getConnection();
            if (pcConn == null)
                return false;

            boolean offLine =pcConn.isOffline();
            // "Name" is the value of Action.NAME. While offline the item shows the work-online
            // text; while online it shows the work-offline text.
            putValue("Name", offLine ? mOnlineString : mOfflineString);

            // For example, with a key present and the connection online, this returns true. When
            // the connection is offline, it returns false whatever the key state.
            return Pyro_Manager.getHASPKey() != null && !offLine;
        }
    }

    class QuitAction extends BaseAction
    {

        public QuitAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        /**
         * No isEnabled override is defined, so whether Quit is enabled is left to BaseAction.
         * PrefsAction and AboutAction are the same.
         */
        public void actionPerformed (ActionEvent e) {Pyro_Manager.quit();}
    }

    class RedoAction extends StateBaseAction
    {

        public RedoAction (String name, String altname, KeyStroke accelerator) {super(name, altname, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doRedo();}

        /**
         * Redo follows the active frame's redo state, and is disabled while no frame is active.
         * UndoAction does the same with the frame's undo state.
         */
        public boolean isEnabled () {return mActiveFrame != null? mActiveFrame.isRedoEnabled() : false;}
    }

    class UndoAction extends StateBaseAction
    {

        public UndoAction (String name, String altname, KeyStroke accelerator) {super(name, altname, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doUndo();}

        public boolean isEnabled () {return mActiveFrame != null? mActiveFrame.isUndoEnabled() : false;}
    }

    public class CutAction extends BaseAction
    {

        public CutAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        /**
         * Cut has no isEnabled override, so its enablement is left to BaseAction; Copy and Paste
         * below are the same. Each one passes its command to the active frame when there is one.
         */
        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doCut();}
    }

    public class CopyAction extends BaseAction
    {

        public CopyAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doCopy();}
    }

    public class PasteAction extends BaseAction
    {

        public PasteAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doPaste();}
    }

    public class ClearAction extends BaseAction
    {

        public ClearAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doClear();}

        /**
         * Clear is enabled only when a frame is active and that frame reports Clear as available.
         */
        public boolean isEnabled () {return mActiveFrame != null? mActiveFrame.isClearEnabled() : false;}
    }

    public class SelectAllAction extends BaseAction
    {

        public SelectAllAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doSelectAll();}

        /**
         * Select All is enabled only when a frame is active and that frame reports it as
         * available.
         */
        public boolean isEnabled () {return mActiveFrame != null? mActiveFrame.isSelectAllEnabled() : false;}
    }

    public class PrefsAction extends BaseAction
    {

        public PrefsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {Pyro_Manager.preferences();}
    }

    public class AboutAction extends BaseAction
    {

        public AboutAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {Pyro_Manager.about();}
    }

    class ImpContactsAction extends BaseAction
    {

        public ImpContactsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            // The contact import runs through Pyro_Manager for the current connection.
            Pyro_Manager.importContacts(Pyro_Manager.getConnection());
        }

        /**
         * The first test disables the item on Mac OS X whatever else holds. On other platforms it
         * needs a key, an active connection and online mode.
         */
        public boolean isEnabled () {return (!Pyro_Manager.isRunningOnOSX && !(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class ImpEventsAction extends BaseAction
    {

        public ImpEventsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) { }

        /**
         * The event import always reports itself disabled, and its actionPerformed above does
         * nothing.
         */
        public boolean isEnabled () {return false;}
    }

    class ImpFwkAction extends BaseAction
    {

        public ImpFwkAction (String name) {super(name);}

        /**
         * importFirework is called with no connection argument. The enablement rule is the key,
         * connection and online check.
         */
        public void actionPerformed (ActionEvent e) {Pyro_Manager.importFirework();}

        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class ImpStkAction extends BaseAction
    {

        public ImpStkAction (String name) {super(name);}

        /**
         * The stock import goes through Pyro_Manager.importDatabase, under the same enablement
         * rule as the firework import.
         */
        public void actionPerformed (ActionEvent e) {Pyro_Manager.importDatabase();}

        public boolean isEnabled () {return (!(Pyro_Manager.getHASPKey() == null) && Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class PageSetupAction extends BaseAction
    {

        public PageSetupAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doPageSetup();}

        /**
         * Page Setup depends only on the active frame, with no connection or key needed.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isPageSetupEnabled());}
    }

    class PrintAction extends BaseAction
    {

        public PrintAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        /**
         * Unlike most actions here, this calls the frame without a null check. Its isEnabled
         * reports false whenever mActiveFrame is null.
         */
        public void actionPerformed (ActionEvent e) {mActiveFrame.doPrint();}

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isPrintEnabled());}
    }

    class AddIgnitionAction extends BaseAction
    {

        public AddIgnitionAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        /**
         * The ignition, pod, rack and timer actions also call the frame directly. Each of their
         * isEnabled methods returns false while no frame is active.
         */
        public void actionPerformed (ActionEvent e) {mActiveFrame.doAddIgnition();}

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isAddIgnitionEnabled());}
    }

    class DelIgnitionAction extends BaseAction
    {

        public DelIgnitionAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doDelIgnition();}

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isDelIgnitionEnabled());}
    }

    class DupIgnitionAction extends BaseAction
    {

        public DupIgnitionAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doDupIgnition();}

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isDupIgnitionEnabled());}
    }

    class AddPodAction extends BaseAction
    {

        public AddPodAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doAddPod();}

        /**
         * Adding a pod is enabled only when the active frame allows it; connection state is not
         * checked.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isAddPodEnabled());}
    }

    class AddRackAction extends BaseAction
    {

        public AddRackAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doAddRack();}

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isAddRackEnabled());}
    }

    class FireworkPropertiesAction extends BaseAction
    {

        public FireworkPropertiesAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            // Unlike the other firework actions, this one guards against a missing frame before it
            // delegates.
            if (mActiveFrame != null)
                mActiveFrame.doEditFireworkProperties();
        }

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isEditFireworkPropertiesEnabled());}
    }

    class DeselMusicAction extends BaseAction
    {

        public DeselMusicAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doDeselectMusicTrack();}

        public boolean isEnabled ()
        {
            // Both music actions stay disabled whenever Pyro_Manager reports QuickTime support as
            // off, before the frame is even asked.
            if (!Pyro_Manager.isQuickTimeEnabled)
                return false;

            return (mActiveFrame != null && mActiveFrame.isDeselTrackEnabled());
        }
    }

    class SelectMusicAction extends BaseAction
    {

        public SelectMusicAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {if (mActiveFrame != null) mActiveFrame.doSelectMusicTrack();}

        public boolean isEnabled ()
        {
            if (!Pyro_Manager.isQuickTimeEnabled)
                return false;

            // Selecting a track also needs the active frame to allow it; deselecting uses the
            // frame's own separate check.
            return (mActiveFrame != null && mActiveFrame.isSelTrackEnabled());
        }
    }

    class ResetTimerAction extends BaseAction
    {

        public ResetTimerAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doResetTimer();}

        /**
         * Resetting the timer is enabled only when a frame is active and that frame allows a
         * reset.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isResetTimerEnabled());}
    }

    class RunOrPauseAction extends BaseAction
    {

        public RunOrPauseAction (String name, KeyStroke accelerator) {super(name, accelerator);}

        public void actionPerformed (ActionEvent e)
        {
            // One item handles both commands: it runs when the frame says running is possible, and
            // pauses otherwise.
            if (mActiveFrame.isRunEnabled())
                mActiveFrame.doRun();

            else
                mActiveFrame.doPause();
        }

        public boolean isEnabled ()
        {
            // The item is enabled only when exactly one of pause and run is available. For
            // example, run=true with pause=false shows the run label and is enabled, and run=false
            // with pause=true shows the pause label and is enabled. With both true, both false, or
            // no frame, the label falls back to run and the item is disabled.
            if (mActiveFrame != null && mActiveFrame.isPauseEnabled() != mActiveFrame.isRunEnabled())
            {
                putValue("Name", mActiveFrame.isPauseEnabled() ? sPauseString : sRunString);
                return true;
            }

            putValue("Name", sRunString);
            return false;
        }
    }

    class StopAction extends BaseAction
    {

        public StopAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doStop();}

        /**
         * Stop is enabled only when a frame is active and that frame reports it as available.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isStopEnabled());}
    }

    class DownloadFwkAction extends BaseAction
    {

        public DownloadFwkAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doDownloadFwk();}

        /**
         * Downloading to the panel, and uploading from it, depend only on the active frame's own
         * checks.
         */
        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isDownloadFwkEnabled());}
    }

    class UploadFwkAction extends BaseAction
    {

        public UploadFwkAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {mActiveFrame.doUploadFwk();}

        public boolean isEnabled () {return (mActiveFrame != null && mActiveFrame.isUploadFwkEnabled());}
    }

    class ViewEventsAction extends BaseAction
    {

        public ViewEventsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The events browser is obtained through the connection's events handler; the active
            // frame plays no part.
            connection.getEventsHandler().getBrowser();
        }

        /**
         * Viewing events needs an active connection that is online. The contacts and locations
         * views use the same rule.
         */
        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class ViewContactsAction extends BaseAction
    {

        public ViewContactsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The contacts browser is obtained through the connection's contacts handler.
            connection.getContactsHandler().getBrowser();
        }

        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class ViewLocationsAction extends BaseAction
    {

        public ViewLocationsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The locations browser is obtained through the connection's locations handler.
            connection.getLocationsHandler().getBrowser();
        }

        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline());}
    }

    class ViewOrdersAction extends BaseAction
    {

        public ViewOrdersAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {super.actionPerformed(e);}

        /**
         * The orders view always reports itself disabled, and its command goes straight to
         * BaseAction. The equipment, to-do and forum views follow the same pattern.
         */
        public boolean isEnabled () {return false;}
    }

    class ViewEquipmentAction extends BaseAction
    {

        public ViewEquipmentAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {super.actionPerformed(e);}

        public boolean isEnabled () {return false;}
    }

    class ViewToDoAction extends BaseAction
    {

        public ViewToDoAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {super.actionPerformed(e);}

        public boolean isEnabled () {return false;}
    }

    class ViewForumAction extends BaseAction
    {

        public ViewForumAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e) {super.actionPerformed(e);}

        public boolean isEnabled () {return false;}
    }

    class ViewFilesAction extends BaseAction
    {

        public ViewFilesAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The file manager's browser is requested from the connection, but this action's
            // isEnabled always returns false.
            connection.getFileManager().getBrowser();
        }

        public boolean isEnabled () {return false;}
    }

    class ViewAdminToolsAction extends BaseAction
    {

        public ViewAdminToolsAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The connection itself opens the administration tools.
            connection.showAdminTools();
        }

        /**
         * Opening the admin tools needs an active, online connection, and in addition a HASP key.
         */
        public boolean isEnabled () {return (Pyro_Manager.hasActiveConnection() && !Pyro_Manager.getConnection().isOffline() && !(Pyro_Manager.getHASPKey() == null));}
    }

    class ViewFireworksAction extends BaseAction
    {

        public ViewFireworksAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The fireworks browser from the connection's handler is made visible explicitly.
            // Enablement needs only an active connection, even while offline.
            connection.getFireworksHandler().getBrowser().setVisible(true);
        }

        public boolean isEnabled () {return Pyro_Manager.hasActiveConnection();}
    }

    class ViewStockAction extends BaseAction
    {

        public ViewStockAction (String name) {super(name);}

        public void actionPerformed (ActionEvent e)
        {
            ServerConnectionInterface connection =Pyro_Manager.getConnection();

            // The stock view is made visible explicitly, under the same connection-only enablement
            // rule as the fireworks browser.
            connection.getStock().getView().setVisible(true);
        }

        public boolean isEnabled () {return Pyro_Manager.hasActiveConnection();}
    }
}
