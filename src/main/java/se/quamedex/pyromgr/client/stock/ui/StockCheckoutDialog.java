/*
 * A modal dialog for assembling a stock checkout and committing it to a StockInterface. The
 * checkout can be pre-filled from a firework chain. The user adds effects through a selector,
 * edits per-effect counts in the table and enters a required note. CheckOutTable and CheckOutModel
 * hold no rows of their own: both index by row into the shared mCheckout, so sorting or removing
 * there reorders or shrinks the table after refresh(). validateOK keeps the OK button enabled only
 * while the checkout has rows and the note is non-blank. It runs on every note edit, add and
 * removal. init() must run before anything else, because every handler touches the components it
 * creates.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockCheckout;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockEffectCounter;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class StockCheckoutDialog extends JDialog implements ActionListener, DocumentListener {
	/**
	 * Both strings are read once, when the class loads, from the StockStrings bundle in the user's
	 * locale; a missing key makes class initialisation fail.
	 */
	private static final String TITLE;
	private static final String PRINTLIST;

	static {
		ResourceBundle resb = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
	
		TITLE = resb.getString("checkoutDialogTitle");
		PRINTLIST = resb.getString("checkoutPrintList");
	}
	
	private JTextField mNoteTF;
	
	private CheckOutTable mTable;
	
	private JCheckBox mPrintChkBox;
	
	private JButton mBtnCancel;
	private JButton mBtnOK;
	private JButton mBtnAdd;

	/**
	 * Owns the counters, one per effect, that the table shows and edits; it is what commit()
	 * receives when OK is pressed.
	 */
	private StockCheckout mCheckout = new StockCheckout();

	/**
	 * Passed to the effect selector as the pool to pick from, and receives the finished checkout.
	 */
	private StockInterface mStock;

	/**
	 * Without a parent the dialog centres on the screen, and without a chain it starts empty.
	 */
	public StockCheckoutDialog(StockInterface stock) {
		this(stock, null, null);
	}

	public StockCheckoutDialog(StockInterface stock, Frame parent) {
		this(stock, parent, null);
	}

	/**
	 * Sätter ihop ett blad med initiala effekter från kedjan.
	 **/
	public StockCheckoutDialog(StockInterface stock, Frame parent, FireworkInterface chain) {
		mStock = stock;

		// Components are built before pack() so the pack has preferred sizes to work from; setSize
		// below then overrides the packed size.
		init();

		pack();

		setTitle(TITLE);
		setModal(true);

		Dimension pSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The default centring rectangle is the whole screen; a non-null parent replaces it
		// further down.
		Rectangle rect = new Rectangle(0, 0, (int)pSize.getWidth(), (int)pSize.getHeight());

		if (chain != null) {
			//Lägg till alla effekter från kedjan
			int c = chain.getNumIgnitions();
			for (int i = 0; i < c; i++) {
				// Each ignition's effect is added in turn, so the checkout starts with what the
				// chain uses; the firework is then recorded on the checkout.
				mCheckout.add(chain.getIgnitionAtIndex(i).getEffect());
			}

			mCheckout.setFirework(chain);
		}

		mNoteTF.requestFocus();

		if (parent != null) {
			rect = parent.getBounds();
		}

		setSize(650, 400);
		// pSize is reused here to hold the dialog's own size for the centring arithmetic.
		getSize(pSize);

		// Centres the dialog on rect: x = rect.x - (dialogW - rectW) / 2. Example: a parent at
		// x=100 that is 850 wide gives 100 - (650 - 850) / 2 = 200; with no parent on a 1920-wide
		// screen, 0 - (650 - 1920) / 2 = 635.
		setBounds(
			(int)(rect.getX() - (pSize.getWidth() - rect.getWidth()) / 2.0),
			(int)(rect.getY() - (pSize.getHeight() - rect.getHeight()) / 2.0),
			pSize.width,
			pSize.height
		);
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == mBtnCancel) {
			// Cancel only hides the dialog; nothing is committed, and because the dialog is modal
			// the caller resumes here.
			setVisible(false);
		} else if (evt.getSource() == mBtnAdd) {
			StockEffectSelector sel = new StockEffectSelector(this);
			// The selector is modal too; a null selection means the user picked nothing, and then
			// nothing changes.
			sel.show(mStock, null);
			StockEffect effect = sel.getSelection();

			if (effect != null) {
				mCheckout.add(effect);

				mTable.refresh();
				validateOK(); //Lite valideringar
			}
		} else if (evt.getSource() == mBtnOK) {
			//Validera att vi har lagerkapacitet. Varna annars.
			
			int len = mCheckout.getEffectCount();
			
			// i is kept outside the loop so that i < len afterwards means some counter asks for
			// more than is in stock; the scan stops at the first one.
			int i;
			for (i = 0; i < len; i++) {
				StockEffectCounter counter = mCheckout.getCounterAt(i);
				
				// Example: stock 3 and count 5 stops the scan on this row.
				if (counter.getEffect().getStockCount() < counter.getCount())
					break;
			}
			
			if (i < len) {
				int yn = JOptionPane.showConfirmDialog(this,
					ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale()).getString("checkoutUnderflowWarning"),
					StringConstants.CONFIRM,
					JOptionPane.YES_NO_OPTION
				);
				
				// Only an explicit Yes goes on; closing the confirm dialog aborts like No.
				if (yn != JOptionPane.YES_OPTION) {
					return;
				}

				//Sätt counterantalet till nuvarande lagerhållning där det överskrids
				for (i = 0; i < len; i++) {
					// Each counter that exceeds stock is cut down to the stock level, e.g. count 5
					// with stock 3 becomes 3, and with stock 0 becomes 0.
					StockEffectCounter counter = mCheckout.getCounterAt(i);
					if (counter.getCount() > counter.getEffect().getStockCount()) {
						counter.setCount(counter.getEffect().getStockCount());
					}
				}
			}

			// The note is stored trimmed; validateOK has already ensured it is non-blank, since OK
			// is disabled otherwise.
			mCheckout.setNote(mNoteTF.getText().trim());
			mStock.commit(mCheckout);

			setVisible(false);
		}
	}

	/**
	 * All three document events revalidate, so the OK state follows every change to the note.
	 */
	public void changedUpdate(DocumentEvent evt) {
		validateOK();
	}

	public void insertUpdate(DocumentEvent evt) {
		validateOK();
	}

	public void removeUpdate(DocumentEvent evt) {
		validateOK();
	}

	/**
	 * Lays out three bands with SpringLayout: a top row of label, note field and Add button; the
	 * table scroller in the middle; and a button panel pinned to the bottom.
	 */
	private void init() {
		JPanel content = (JPanel)getContentPane();
		SpringLayout layout;

		layout = new SpringLayout();
		content.setLayout(layout);

		JLabel lbl = new JLabel(StringConstants.NOTE + " :");
		content.add(lbl);

		mNoteTF = new JTextField("");
		mNoteTF.getDocument().addDocumentListener(this);
		content.add(mNoteTF);

		mBtnAdd = new JButton(StringConstants.ADD + "...");
		mBtnAdd.addActionListener(this);
		content.add(mBtnAdd);

////////////////////////////////////////////////////////////////////////////////////////////////

		Component[] comps = new Component[3];
		comps[0] = lbl;
		comps[1] = mNoteTF;
		comps[2] = mBtnAdd;

		SpringLayout.Constraints lblCons = layout.getConstraints(lbl);
		lblCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		lblCons.setY(SpringLayoutHelper.VERTBORDERSPRING);

		// The returned rectangle bounds the top row; its bottom edge is used later to place the
		// scroller below it.
		Rectangle rect = SpringLayoutHelper.layoutHorizontally(layout, comps, 3, true);

		// Min 50, preferred 250, unbounded max, so the note field is what stretches when the
		// dialog widens.
		layout.getConstraints(mNoteTF).setConstraint(SpringLayout.EAST, Spring.constant(50, 250, Integer.MAX_VALUE));
		layout.putConstraint(SpringLayout.EAST, mBtnAdd, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, content);
		// The button keeps its own width (its west then follows from its east), so it no longer
		// hangs on the note field's east edge while that edge hangs on the button's west.
		layout.getConstraints(mBtnAdd).setWidth(Spring.width(mBtnAdd));
		// The note field spans from the label's east edge to just short of the Add button's west
		// edge.
		layout.putConstraint(SpringLayout.WEST, mNoteTF, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, lbl);
		layout.putConstraint(SpringLayout.EAST, mNoteTF, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnAdd);

////////////////////////////////////////////////////////////////////////////////////////////////

		mTable = new CheckOutTable();
		CustomScrollPane scroller = new CustomScrollPane(mTable);

		content.add(scroller);

		SpringLayout.Constraints scrollCons = layout.getConstraints(scroller);
		// Min 50, preferred 200, unbounded, so the table can grow in both directions.
		scrollCons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
		scrollCons.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));

		// The scroller starts one vertical gap below the bottom of the top row.
		layout.putConstraint(SpringLayout.NORTH, scroller, Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)rect.getMaxY())), SpringLayout.NORTH, content);
		layout.putConstraint(SpringLayout.WEST, scroller, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.EAST, scroller, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, content);

////////////////////////////////////////////////////////////////////////////////////////////////
		SpringLayout bLayout = new SpringLayout();

		JPanel bPanel = new JPanel(bLayout);

		mPrintChkBox = new JCheckBox(PRINTLIST);
		// The print checkbox is added but disabled and has no listener.
		mPrintChkBox.setEnabled(false);
		bPanel.add(mPrintChkBox);

		mBtnCancel = new JButton(StringConstants.CANCEL);
		mBtnCancel.addActionListener(this);
		bPanel.add(mBtnCancel);

		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);
		// OK starts disabled until validateOK finds rows and a note.
		mBtnOK.setEnabled(false);
		bPanel.add(mBtnOK);

		comps[0] = mPrintChkBox;
		comps[1] = mBtnCancel;
		comps[2] = mBtnOK;

		rect = SpringLayoutHelper.layoutHorizontally(bLayout, comps, 3, true);

		// On OS X Cancel comes first and OK sits at the far right; elsewhere the order is
		// reversed. comps[1] is pinned to the panel's east edge and comps[0] sits one gap to its
		// left.
		comps[0] = Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnOK;
		comps[1] = Pyro_Manager.isRunningOnOSX ? mBtnOK : mBtnCancel;
		SpringLayoutHelper.makeSameWidth(bLayout, comps, 2);

		bLayout.putConstraint(SpringLayout.EAST, comps[1], 0, SpringLayout.EAST, bPanel);
		bLayout.putConstraint(SpringLayout.EAST, comps[0], SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, comps[1]);

		content.add(bPanel);

		SpringLayout.Constraints bCons = layout.getConstraints(bPanel);
		// The panel's height is fixed to the height of the row that layoutHorizontally measured.
		bCons.setHeight(Spring.constant((int)rect.getHeight()));
		bCons.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, Integer.MAX_VALUE));

		layout.putConstraint(SpringLayout.WEST, bPanel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.EAST, bPanel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, content);
		layout.putConstraint(SpringLayout.SOUTH, bPanel, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, content);

////////////////////////////////////////////////////////////////////////////////////////////////

		layout.putConstraint(SpringLayout.SOUTH, scroller, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, bPanel);
	}

	private void validateOK() {
		// Both conditions are needed: an empty checkout or a blank note leaves OK disabled.
		mBtnOK.setEnabled(mTable.getModel().getRowCount() > 0 && mNoteTF.getText().trim().length() > 0);
	}

	class CheckOutTable extends PMAbstractTable {
		private ImageIcon mTrashIcon;
	
		private CheckOutTable() {
			setModel(new CheckOutModel());
			TableColumnModel colModel = getColumnModel();
	 		FontMetrics metrics = getFontMetrics(getFont());
	
			//Löp igenom och sätt bredder
			TableColumn column = colModel.getColumn(0);
			// Widths come from font metrics on sample text. Most columns get min = max and stay
			// fixed, so column 3 (name), which only has a minimum, absorbs any extra width.
			column.setMinWidth(metrics.stringWidth("zzzzzzzzzzzzzzzzzz"));
			column.setMaxWidth(column.getMinWidth());
	
			//Storlek. 4 tecken samt överskriftslängden
			column = colModel.getColumn(1);
			// The width is the larger of the header plus four characters and a sample value.
			int colwid = Math.max(metrics.stringWidth(getModel().getColumnName(1) + "zzzz"), metrics.stringWidth("zzzz9999"));
			column.setMinWidth(colwid);
			column.setMaxWidth(column.getMinWidth());
	
			//Art#
			column = colModel.getColumn(2);
			colwid = Math.max(metrics.stringWidth(getModel().getColumnName(2) + "zzzz"), metrics.stringWidth("zzzzZF100001"));
			column.setMinWidth(colwid);
			column.setMaxWidth(column.getMinWidth());
	
			column = colModel.getColumn(3);
			colwid = Math.max(metrics.stringWidth(getModel().getColumnName(3) + "zzzz"), metrics.stringWidth("zzzzRed Peony Silver Palm"));
			column.setMinWidth(colwid);
	
			//Saldo, skriv max 5 tecken + en säkerhetsmigning
			column = colModel.getColumn(4);
			colwid = Math.max(metrics.stringWidth(getModel().getColumnName(4) + "zzzz"), metrics.stringWidth("zzzz99999"));
			column.setMinWidth(colwid);
			column.setMaxWidth(column.getMinWidth());
			
			//#st, skriv max 5 tecken + en säkerhetsmigning
			column = colModel.getColumn(5);
			colwid = Math.max(metrics.stringWidth(getModel().getColumnName(5) + "zzzz"), metrics.stringWidth("zzzz99999"));
			column.setMinWidth(colwid);
			column.setMaxWidth(column.getMinWidth());
			
			//Utpris, skriv max 5 tecken + en säkerhetsmigning
			column = colModel.getColumn(6);
			colwid = Math.max(metrics.stringWidth(getModel().getColumnName(6) + "zzzz"), metrics.stringWidth("zzzz99999"));
			column.setMinWidth(colwid);
			column.setMaxWidth(column.getMinWidth());
			
			//Totalt, skriv max 5 tecken + en säkerhetsmigning
			column = colModel.getColumn(7);
			colwid = Math.max(metrics.stringWidth(getModel().getColumnName(7) + "zzzz"), metrics.stringWidth("zzzz99999"));
			column.setMinWidth(colwid);
			column.setMaxWidth(column.getMinWidth());
	
			column = colModel.getColumn(8);
	 		// The trash-icon column is a fixed 20 pixels.
	 		column.setMinWidth(20);
	 		column.setMaxWidth(20);

	 		getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					int col = columnAtPoint(evt.getPoint());
					if (col >= 0) {
						int oldso = mCheckout.getSortOrder();
						// olds is the opposite of the current direction. Clicking the column
						// already sorted on flips the direction; clicking another column switches
						// to that order through the one-argument setter.
						boolean olds = !mCheckout.getSortAscending();

						switch (col) {
							case 0:	//Kategori
								if (oldso != StockCheckout.SORTBYCATEGORY) {
									mCheckout.setSortOrder(StockCheckout.SORTBYCATEGORY);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;

							case 1://Storlek
							case 7://Totalt
								if (oldso != StockCheckout.SORTBYSIZE) {
									mCheckout.setSortOrder(StockCheckout.SORTBYSIZE);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;

							case 2:	//ArtNr
								if (oldso != StockCheckout.SORTBYARTNO) {
									mCheckout.setSortOrder(StockCheckout.SORTBYARTNO);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;

							case 3:	//Title
								if (oldso != StockCheckout.SORTBYNAME) {
									mCheckout.setSortOrder(StockCheckout.SORTBYNAME);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;

							case 4:	//Antal (saldo)
								if (oldso != StockCheckout.SORTBYCOUNT) {
									mCheckout.setSortOrder(StockCheckout.SORTBYCOUNT);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;
							case 5:
								if (oldso != StockCheckout.SORTBYPRICE) {
									mCheckout.setSortOrder(StockCheckout.SORTBYPRICE);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;
							case 6:
								if (oldso != StockCheckout.SORTBYTOTAL) {
									mCheckout.setSortOrder(StockCheckout.SORTBYTOTAL);
								} else {
									mCheckout.setSortOrder(oldso, olds);
								}

								break;
						}

						// Rows are re-read from mCheckout in the new order.
						refresh();
					}
				}
			});
	 	}

		public int getCellAlignment(int row, int col) {
			// Columns 1, 4, 5 and 8 are centred, the money columns 6 and 7 are right-aligned, and
			// the rest use the base table's alignment.
			return (col != 1 && col != 4 && col != 5 && col != 8 ? (col != 6 && col != 7 ? super.getCellAlignment(row, col) : SwingConstants.RIGHT) : SwingConstants.CENTER);
		}

		/**
		 * Markerar antal som överstiger lagersaldot med röd bakgrund.
		 **/
		public Color getCellBackground(int row, int col, boolean bSelected) {
	 		if (col != 5) {
	 			return super.getCellBackground(row, col, bSelected);
	 		} else {
	 			StockEffectCounter counter = mCheckout.getCounterAt(row);

				// The count cell turns red when the count exceeds stock, e.g. count 5 against
				// stock 3.
				if (counter.getCount() <= counter.getEffect().getStockCount()) {
		 			return super.getCellBackground(row, col, bSelected);
		 		} else {
		 			return Color.RED;
		 		}
	 		}
	 	}

		public Icon getCellIcon(int row, int col) {
			if (col == 8) {
				//Ta bort en effekt.
				if (mTrashIcon == null) {
					// The icon is loaded lazily on first use; if the resource is missing, null is
					// returned on every call and the load is retried each time.
					URL url = getClass().getClassLoader().getResource("se/quamedex/pyromgr/client/rsrc/trash.gif");

					if (url != null) {
						mTrashIcon = new ImageIcon(url);
					}
				}

				return mTrashIcon;
			}

			// Only column 8 is typed as an icon, so any other column reaching here is rejected.
			throw new IllegalArgumentException("col == " + col + "! Should be 8!");
		}

		public int getCellType(int row, int col) {
			// The rest of the mapping belongs to PMAbstractTable.
			return (col == 5 ? CT_INTEGER : col == 8 ? CT_ICON : super.getCellType(row, col));
		}

		public double getDoubleValue(int row, int col) {
			if (col != 5) {
				throw new IllegalArgumentException("col == " + col + "! Should be 5!");
			}

			// The count is read from the counter at the table row's position.
			return mCheckout.getCounterAt(row).getCount();
		}

		public void setDoubleValue(int row, int col, double val) {
			if (col != 5) {
				throw new IllegalArgumentException("col == " + col + "! Should be 5!");
			}
		
			StockEffectCounter counter = mCheckout.getCounterAt(row);

			// Values above stock are refused with a beep and the count is left unchanged; accepted
			// values are truncated to int.
			if (val <= counter.getEffect().getStockCount()) {
				counter.setCount((int)val);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}

			// Refreshing in both cases makes the cell show the stored count rather than the
			// rejected input.
			refresh();
		}

		/**
		 * Endast antalskolumnen är redigerbar.
		 */
		public boolean isCellEditable(int row, int col) {
			return col == 5;
		}

		/**
		 * Om raden klickas, kolla så vi klickat på "ta bort artikel"-kolumnen.
		 */
		public void mouseClicked(MouseEvent evt) {
			// rowAtPoint gives -1 for clicks below the last row, which are ignored.
			int xrow = rowAtPoint(evt.getPoint());

			if (xrow != -1) {
				int col = columnAtPoint(evt.getPoint());
				if (col == 8) {
					StockEffectCounter counter = mCheckout.getCounterAt(xrow);
					
					if (counter != null) {
						// The whole effect is removed, not just one unit.
						mCheckout.remove(counter.getEffect());

						refresh();

						// Removing the last row must disable OK again.
						validateOK(); //Lite valideringar
					}
				}
			}
		}
	}

	class CheckOutModel extends AbstractTableModel {
		private final String[] COLUMNS;
	
		private CheckOutModel() {
			ResourceBundle resb = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
			// Nine columns; the last has an empty header and holds the trash icon.
			COLUMNS = new String[9];
			COLUMNS[0] = resb.getString("stockTableCol1");
			COLUMNS[1] = resb.getString("stockTableCol9");
			COLUMNS[2] = resb.getString("stockTableCol2");
			COLUMNS[3] = resb.getString("stockTableCol8");
			COLUMNS[4] = resb.getString("stockTableCol10");
			COLUMNS[5] = resb.getString("chainSelColEffectCount");
			COLUMNS[6] = resb.getString("stockEditOutPrice");
			COLUMNS[7] = resb.getString("chainSelColTotal");
			COLUMNS[8] = "";
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		public int getRowCount() {
			// One row per effect in the checkout.
			return mCheckout.getEffectCount();
		}

		public Object getValueAt(int row, int col) {
			StockEffectCounter counter = mCheckout.getCounterAt(row);

			switch (col) {
				case 0:
					return counter.getEffect().getCategory().getName();

				case 1:
					return Integer.toString(counter.getEffect().getSize());

				case 2:
					return counter.getEffect().getArtNo();

				case 3:
					return counter.getEffect().getName();

				case 4:
					return Integer.toString(counter.getEffect().getStockCount());

				case 5:
					return Integer.toString(counter.getCount());

				case 6:
					// Adding 0.5 before the int cast rounds the price: 12.5 shows as 13 and 12.4
					// as 12.
					return Integer.toString((int)(counter.getEffect().getOutPrice() + 0.5));

				case 7:
					// The total is rounded after multiplying: 3 × 12.4 = 37.2, plus 0.5 gives
					// 37.7, shown as 37.
					return Integer.toString((int)(counter.getCount() * counter.getEffect().getOutPrice() + 0.5));

				case 8:
					return "";
			}

			// Any column outside 0–8 shows as empty.
			return "";
		}
	}
}
