/*
 * Provides a modal Swing dialog for creating one stock effect, editing one, or applying chosen
 * field values to several effects at once. Callers pick the mode with edit(StockEffect), where
 * null means create, or edit(List). Each stores the target or list, asks the contacts handler for
 * supplier IDs (the answer arrives through setIDList and refills the manufacturer combo), and then
 * initFromTarget copies values into the tabbed fields. The document-listener methods and
 * verifyContents decide whether OK is enabled. On OK, create and single mode build one StockEffect
 * and commit it, while multi mode copies each listed effect, applies only fields whose check box
 * is ticked, and sends an update packet for each copy that changed.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.contacts.ContactIDListRequestor;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockCategory;
import se.quamedex.pyromgr.client.stock.StockClass;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.net.PMPacketUpdateStock;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.NumberTextField;

/**
 * A dialog class used for creating a new effect record
 * and for editing one or more existing ones
 */
public class StockEffectEditor extends JDialog implements ActionListener,ContactIDListRequestor,DocumentListener {
	/**
	 * Window titles for create, single-edit and multi-edit mode. The static block reads them once
	 * from the StockStrings bundle, using the user locale current at class load. edit(StockEffect)
	 * and edit(List) choose among them.
	 */
	private static final String			CREATE_TITLE;
	private static final String			SINGLE_TITLE;
	private static final String			MULTI_TITLE;

	private JTabbedPane					mTabPane;
	private JLabel						mArtNoLabel;
	private JCheckBox					mArtNoChkBox;
	private JTextField					mArtNoTF;
	private JLabel						mNameLabel;
	private JCheckBox					mNameChkBox;
	private JTextField					mNameTF;
	private JLabel						mSizeLabel;
	private JCheckBox					mSizeChkBox;
	private NumberTextField				mSizeTF;
	private JLabel						mPrefireLabel;
	private JCheckBox					mPrefireChkBox;
	private NumberTextField				mPrefireTF;
	private JLabel						mDurationLabel;
	private JCheckBox					mDurationChkBox;
	private NumberTextField				mDurationTF;
	private JLabel						mShotsLabel;
	private JCheckBox					mShotsChkBox;
	private NumberTextField				mShotsTF;
	private JLabel						mDescLabel;
	private JCheckBox					mDescChkBox;
	private JTextField					mDescTF;
	private JLabel						mCategoryLabel;
	private JCheckBox					mCategoryChkBox;
	private JComboBox					mCategoryCB;
	private JLabel						mManufacturerLabel;
	private JCheckBox					mManufacturerChkBox;
	private JComboBox					mManufacturerCB;
	private JTextField					mOrderTF;
	private JCheckBox					mInMinChkBox;
	private JCheckBox					mInBatchChkBox;
	private NumberTextField				mInMinNTF;
	private NumberTextField				mInBatchNTF;
	private JCheckBox					mInPriceChkBox;
	private NumberTextField				mInPriceTF;
	private JCheckBox					mForSaleChkBox;
	private JCheckBox					mOutMinChkBox;
	private JCheckBox					mOutBatchChkBox;
	private NumberTextField				mOutMinNTF;
	private NumberTextField				mOutBatchNTF;
	private JCheckBox					mWholeSaleChkBox;
	private NumberTextField				mWholesaleNTF;
	private JLabel						mOutPriceLabel;
	private JCheckBox					mOutPriceChkBox;
	private NumberTextField				mOutPriceTF;
	private JLabel						mStockLabel;
	private JCheckBox					mStockChkBox;
	private NumberTextField				mStockTF;
	private JLabel						mLimitLabel;
	private JCheckBox					mLimitChkBox;
	private NumberTextField				mLimitTF;
	private JCheckBox					mColorChkBox;
	private JLabel						mColorLabel;
	/**
	 * Colour check boxes indexed 1 to 31. createColorPanel fills a slot only when the bundle has a
	 * matching colour key, so every reader skips null slots. In the OK action and in
	 * initFromTarget, slot i stands for bit 1<<(i-1) of the colour flag; for example, slot 3 is
	 * bit value 4.
	 */
	private JCheckBox[]					mColorChkBoxes=new JCheckBox[32];
	private JCheckBox					mUNChkBox;
	private JLabel						mUNLabel;
	private JLabel						mUNDescLabel;
	private JComboBox					mUNCB;
	private JLabel						mClassLabel;
	private JLabel						mClassValue;
	private JLabel						mNHMLabel;
	private JLabel						mNHMValue;
	private JLabel						mIMDGLabel;
	private JLabel						mIMDGValue;
	private JLabel						mWeightLabel;
	private JCheckBox					mWeightChkBox;
	private NumberTextField				mWeightTF;
	private JLabel						mNetExpLabel;
	private JCheckBox					mNetExpChkBox;
	private NumberTextField				mNetExpTF;
	private JLabel						mAltLabel;
	private JCheckBox					mAltChkBox;
	private NumberTextField				mAltTF;
	private JLabel						mSafetyLabel;
	private JCheckBox					mSafetyChkBox;
	private NumberTextField				mSafetyTF;
	private JButton						mBtnOK;
	private JButton						mBtnCancel;
	private JButton						mBtnDelete;
	/**
	 * Width of the general panel, stored by createGeneralPanel. createColorPanel and
	 * createClassificationPanel reuse it to size their rows, so the general panel must be built
	 * before them.
	 */
	private Spring						mPanelWidth;
	/**
	 * Effect being edited in single mode; null when creating or in multi mode. Together with
	 * mEffectList it selects the mode: both null means create, and a non-null list means
	 * multi-edit.
	 */
	private	StockEffect					mTargetEffect=null;
	/**
	 * Effects edited together in multi mode. When edit(List) sets it, it holds at least two
	 * entries. edit(StockEffect) and Cancel reset it to null.
	 */
	private	List						mEffectList=null;
	/**
	 * Stock source that supplies the connection, the effect count and lookup, and commit. It must
	 * be assigned before init runs, because init and createGeneralPanel query the connection.
	 */
	private	StockInterface				mStock=null;
	/**
	 * Map from article number to effect, built only in create mode so that verifyContents can
	 * refuse an article number already in stock. OK, Cancel and a single-effect edit clear it and
	 * drop it.
	 */
	private HashMap						mStockMap;

	static{
		// Resolved once per class load, so a later change of user locale does not alter these
		// three titles.
		ResourceBundle	bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());
		CREATE_TITLE=bundle.getString("editNewEffectTitle");
		SINGLE_TITLE=bundle.getString("editEffectTitle");
		MULTI_TITLE=bundle.getString("editMulEffectsTitle");
	}

	/**
	 * Action behind the OK button: commits the dialog contents according to the current mode and
	 * then hides the dialog.
	 */
	class OKAction extends AbstractAction{
		public OKAction(String s){
			super(s);
		}
		/**
		 * Create and single mode replace the whole record with the field values. Multi mode walks
		 * mEffectList and touches only fields whose check box is ticked and whose value differs,
		 * sending one update packet per changed effect. In every mode the article-number map is
		 * released and the dialog hidden afterwards.
		 */
		public void actionPerformed(ActionEvent e){
			StockCategory	stockCat;
			StockClass		stockClass;
			StockEffect		tmpEffect;
			StockEffect		effect=null;
			ContactInterface	supplier;
			int				key;
			double			price;
			int				intVal;
			int				colorFlag=0;
			int				colorTest;
			boolean			commit=false;
			ByteBuffer		updateBuffer;
			TaskInterface	task;

			// Create or single-edit mode: one record is rebuilt from all fields, so fields the
			// user left alone keep the values initFromTarget loaded into them.
			if(mEffectList==null){
				// Reusing the target's key makes the commit refer to the existing record; a new
				// effect gets key 0.
				if(mTargetEffect!=null){
					key=mTargetEffect.getKey();
				}else{
					key=0;
				}
				// Prefire and duration are typed in seconds but stored as integer thousandths,
				// truncated by the cast: 2.5 becomes 2500 and 0.0125 becomes 12. Size is cut to an
				// int the same way.
				effect=new StockEffect(key,
									   mArtNoTF.getText(),
									   mNameTF.getText(),
									   (int)mSizeTF.getValue(),
									   0,
									   (int)(mPrefireTF.getValue()*1000.0),
									   (int)(mDurationTF.getValue()*1000.0),
									   0.0,
									   mOutPriceTF.getValue());

				// Shots, stock count and limit are not constructor arguments, so they are set on
				// the new record afterwards.
				effect.setNumShots((int)mShotsTF.getValue());
				effect.setStockCount((int)mStockTF.getValue());
				effect.setStockLimit((int)mLimitTF.getValue());

				// The order number is trimmed before it is stored, whereas the name is stored
				// exactly as typed.
				effect.setOrderNo(mOrderTF.getText().trim());
				effect.setInPrice(mInPriceTF.getValue());
				effect.setInOrderBatch((int)mInBatchNTF.getValue());
				effect.setInOrderMin((int)mInMinNTF.getValue());
				effect.setForSale(mForSaleChkBox.isSelected());
				effect.setWholesalePrice(mWholesaleNTF.getValue());
				effect.setOutOrderBatch((int)mOutBatchNTF.getValue());
				effect.setOutOrderMin((int)mOutMinNTF.getValue());

				stockCat=(StockCategory)mCategoryCB.getSelectedItem();
				effect.setCategory(stockCat);

				// Index 0 of the UN combo is the placeholder class with key -1 that
				// createClassificationPanel inserts. It is turned into null, so the record carries
				// no class.
				stockClass=(StockClass)mUNCB.getSelectedItem();
				if(stockClass!=null && stockClass.getKey()<0){
					stockClass=null;
				}
				effect.setStockClass(stockClass);

				// Index 0 of the manufacturer combo is the empty-string placeholder, so only a
				// selection above it is a contact; otherwise the manufacturer is cleared.
				if(mManufacturerCB.getSelectedIndex()>0){
					supplier=(ContactInterface)mManufacturerCB.getSelectedItem();
				}else{
					supplier=null;
				}
				effect.setManufacturer(supplier);

				// Builds the colour bit set: the box in slot i contributes 1<<(i-1), so ticking
				// slots 1 and 3 gives 1|4 = 5. Null slots still double colorTest, which keeps slot
				// and bit aligned.
				colorTest=1;
				for(int i=1;i<32;i++){
					if(mColorChkBoxes[i]!=null){
						if(mColorChkBoxes[i].isSelected())
							colorFlag|=colorTest;
					}
					colorTest*=2;
				}

				effect.setColor(colorFlag);

				// Weight and net explosive are cut to whole numbers by the cast.
				effect.setWeight((int)mWeightTF.getValue());
				effect.setNetExplosive((int)mNetExpTF.getValue());
				// The editor has no notes field: an edited effect keeps its notes.
				if(mTargetEffect!=null){
					effect.setNotes(mTargetEffect.getNotes());
				}
				// Hands the finished record to the stock interface. The key is 0 when the dialog
				// was opened for a new effect, and the target's key otherwise.
				mStock.commit(effect);

			}else{
				// Multi-edit mode. One direct 512-byte buffer is shared by every update packet
				// built below and cleared after each send.
				updateBuffer=ByteBuffer.allocateDirect(512);

				// The manufacturer to apply is resolved once. When its check box is unticked the
				// value is null but is never applied, because the loop tests the same check box
				// before using it.
				if(mManufacturerChkBox.isSelected()){
					if(mManufacturerCB.getSelectedIndex()>0){
						supplier=(ContactInterface)mManufacturerCB.getSelectedItem();
					}else{
						supplier=null;
					}
				}else{
					supplier=null;
				}

				// The colour bit set is computed once, the same way as in the single path, and
				// then compared against each effect in turn.
				colorTest=1;
				for(int i=1;i<32;i++){
					if(mColorChkBoxes[i]!=null){
						if(mColorChkBoxes[i].isSelected())
							colorFlag|=colorTest;
					}
					colorTest*=2;
				}

				// Each effect is copied, so the list entries themselves are not changed here. A
				// copy leaves the client only when at least one ticked field differs.
				for(int n=0;n<mEffectList.size();n++){
					tmpEffect=(StockEffect)mEffectList.get(n);
					effect=new StockEffect(tmpEffect);
					if(mManufacturerChkBox.isSelected()){
						// Manufacturers are compared by reference, so a different object for the
						// same contact also counts as a change.
						if(effect.getManufacturer()!=supplier){
							commit=true;
							effect.setManufacturer(supplier);
						}
					}

					// An empty name field never overwrites names, even with its check box ticked,
					// and an identical name does not count as a change.
					String name=mNameTF.getText();
					if(mNameChkBox.isSelected()&&name.length()>0&&effect.getName().compareTo(name)!=0){
						commit=true;
						effect.setName(name);
					}

					if(mSizeChkBox.isSelected()){
						intVal=(int)mSizeTF.getValue();
						if(intVal!=effect.getSize()){
							commit=true;
							effect.setSize(intVal);
						}
					}

					// The comparison is made in stored thousandths. A typed 1.2 becomes 1200,
					// which differs from a stored 1250, so 1200 is written and the effect is
					// marked for sending.
					if(mPrefireChkBox.isSelected()){
						intVal=(int)(mPrefireTF.getValue()*1000.0);
						if(intVal!=effect.getPrefire()){
							commit=true;
							effect.setPrefire(intVal);
						}
					}

					if(mDurationChkBox.isSelected()){
						intVal=(int)(mDurationTF.getValue()*1000.0);
						if(intVal!=effect.getDuration()){
							commit=true;
							effect.setDuration(intVal);
						}
					}

					// Prices within 0.01 of each other count as equal: a typed 10.004 against a
					// stored 10.00 leaves the price alone, while 10.01 replaces it.
					if(mOutPriceChkBox.isSelected()){
						price=mOutPriceTF.getValue();
						if(Math.abs(price-effect.getOutPrice())>=0.01){
							commit=true;
							effect.setOutPrice(price);
						}
					}

					if(mShotsChkBox.isSelected()){
						intVal=(int)mShotsTF.getValue();
						if(intVal!=effect.getNumShots()){
							commit=true;
							effect.setNumShots(intVal);
						}
					}

					if(mStockChkBox.isSelected()){
						intVal=(int)mStockTF.getValue();
						if(intVal!=effect.getStockCount()){
							commit=true;
							effect.setStockCount(intVal);
						}
					}

					if(mLimitChkBox.isSelected()){
						intVal=(int)mLimitTF.getValue();
						if(intVal!=effect.getStockLimit()){
							commit=true;
							effect.setStockLimit(intVal);
						}
					}

					if(mCategoryChkBox.isSelected()){
						stockCat=(StockCategory)mCategoryCB.getSelectedItem();
						if(stockCat!=effect.getCategory()){
							commit=true;
							effect.setCategory(stockCat);
						}
					}

					// The whole colour bit set replaces each effect's colours; single colours are
					// not added to or removed from the existing set.
					if(mColorChkBox.isSelected()){
						if(colorFlag!=effect.getColor()){
							commit=true;
							effect.setColor(colorFlag);
						}
					}

					// The selected item is compared with the effect's class before the placeholder
					// is mapped to null. The key -1 placeholder is then stored as no class, as in
					// the single path.
					if(mUNChkBox.isSelected()){
						if(mUNCB.getSelectedItem()!=effect.getStockClass()){
							commit=true;
							stockClass=(StockClass)mUNCB.getSelectedItem();
							if(stockClass!=null && stockClass.getKey()<0){
								stockClass=null;
							}
							effect.setStockClass(stockClass);
						}
					}

					if(mWeightChkBox.isSelected()){
						intVal=(int)mWeightTF.getValue();
						if(intVal!=effect.getWeight()){
							commit=true;
							effect.setWeight(intVal);
						}
					}

					if(mNetExpChkBox.isSelected()){
						intVal=(int)mNetExpTF.getValue();
						if(intVal!=effect.getNetExplosive()){
							commit=true;
							effect.setNetExplosive(intVal);
						}
					}

					if(mInPriceChkBox.isSelected()){
						price=mInPriceTF.getValue();
						if(Math.abs(price-effect.getInPrice())>=0.01){
							commit=true;
							effect.setInPrice(price);
						}
					}

					if(mInMinChkBox.isSelected()){
						intVal=(int)mInMinNTF.getValue();
						if(intVal!=effect.getInOrderMin()){
							commit=true;
							effect.setInOrderMin(intVal);
						}
					}

					if(mInBatchChkBox.isSelected()){
						intVal=(int)mInBatchNTF.getValue();
						if(intVal!=effect.getInOrderBatch()){
							commit=true;
							effect.setInOrderBatch(intVal);
						}
					}

					if(mWholeSaleChkBox.isSelected()){
						price=mWholesaleNTF.getValue();
						if(Math.abs(price-effect.getWholesalePrice())>=0.01){
							commit=true;
							effect.setWholesalePrice(price);
						}
					}

					if(mOutMinChkBox.isSelected()){
						intVal=(int)mOutMinNTF.getValue();
						if(intVal!=effect.getOutOrderMin()){
							commit=true;
							effect.setOutOrderMin(intVal);
						}
					}

					if(mOutBatchChkBox.isSelected()){
						intVal=(int)mOutBatchNTF.getValue();
						if(intVal!=effect.getOutOrderBatch()){
							commit=true;
							effect.setOutOrderBatch(intVal);
						}
					}

					// Reset for each effect so that a task from an earlier send is not described
					// again.
					task=null;
					if(commit){
						try{
							// The send returns a task for tracking. An IOException leaves task
							// null, so that effect gets no task description and the loop goes on
							// with the next one.
							task=mStock.getConnection().send(new PMPacketUpdateStock(updateBuffer,effect),effect);
						}catch(IOException ioEx){
						}
						if(task!=null){
							task.setDescription(TaskStrings.getUpdateEffectString(effect.getSizeStr(),effect.getArtNo(),effect.getName()));
						}

						// Clearing the shared buffer and the flag readies both for the next
						// effect. Without resetting commit, every later effect would be sent
						// whether it changed or not.
						updateBuffer.clear();
						commit=false;
					}
				}
			}

			// The article-number map is only used while the dialog is open, so it is dropped once
			// the edit is committed.
			if(mStockMap!=null){
				mStockMap.clear();
				mStockMap=null;
			}
			// Hiding the modal dialog returns control to whoever showed it. Unlike Cancel, this
			// leaves mTargetEffect and mEffectList as they were.
			StockEffectEditor.this.setVisible(false);
		}
	}

	/**
	 * Action behind the Cancel button: discards the edit without sending anything.
	 */
	class CancelAction extends AbstractAction{
		public CancelAction(String s){
			super(s);
		}

		/**
		 * Clearing target and list leaves the dialog in create mode until the next edit call, and
		 * the article-number map is dropped as on OK.
		 */
		public void actionPerformed(ActionEvent e){
			mTargetEffect=null;
			mEffectList=null;
			if(mStockMap!=null){
				mStockMap.clear();
				mStockMap=null;
			}
			StockEffectEditor.this.setVisible(false);
		}
	}

	/**
	 * Action behind the Delete button: marks the edited effect as deleted after the user confirms.
	 */
	class DeleteAction extends AbstractAction{
		public DeleteAction(String s){
			super(s);
		}

		/**
		 * Acts only in single-edit mode, where mTargetEffect is set. Both edit methods and
		 * initFromTarget enable the button only in that mode and only while the connection is
		 * online.
		 */
		public void actionPerformed(ActionEvent e){
			ResourceBundle	bundle;
			String			format;
			String			msg;

			if(mTargetEffect!=null){
				bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());
				format=bundle.getString("confirmDeleteEffectFmt");
				// Article number, name and size string fill the localised confirmation format, in
				// that order.
				String[] args={mTargetEffect.getArtNo(),mTargetEffect.getName(),mTargetEffect.getSizeStr()};
				msg=se.quamedex.util.ui.StringBuilder.build(format,args);
				// getDialogRef supplies the dialog as the parent, since this inside the action
				// refers to the action itself.
				if(JOptionPane.showConfirmDialog(getDialogRef(),msg,bundle.getString("confirmDeleteEffectTitle"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION){
					// Deletion is sent as a commit of a copy flagged deleted, leaving the target
					// object unchanged. The dialog closes only when the answer is Yes.
					StockEffect		delEffect=new StockEffect(mTargetEffect);
					delEffect.setDeleted(true);
					mStock.commit(delEffect);
					StockEffectEditor.this.setVisible(false);
				}
			}
		}
	}

	/**
	 * Creates the dialog without an owner frame.
	 */
	public StockEffectEditor(StockInterface stock){
		this(stock,(Frame)null);
	}

	public StockEffectEditor(StockInterface stock,Frame parent){
		// Modal dialog. mStock is assigned before init because init reads the connection state and
		// requests the supplier list; pack then sizes the window from the spring constraints that
		// init set.
		super(parent,true);
		mStock=stock;
		init();
		pack();
	}

	/**
	 * Refreshes the classification labels whenever the UN combo fires, which includes selections
	 * made by initFromTarget. A null selection leaves the labels unchanged.
	 */
	public void actionPerformed(ActionEvent e){
		StockClass selection;

		if(e.getSource()==mUNCB){
			selection=(StockClass)mUNCB.getSelectedItem();
			if(selection!=null){
				mUNDescLabel.setText(selection.getDesc());
				mNHMValue.setText(selection.getNHMStr());
				mIMDGValue.setText(selection.getIMDGStr());
				mClassValue.setText(selection.getName());
			}
		}
	}

	/**
	 * Prepares the dialog for one existing effect, or for a new one when effect is null. It does
	 * not show the dialog; that is left to the caller.
	 */
	public void edit(StockEffect effect){
		setTitle(effect!=null?SINGLE_TITLE:CREATE_TITLE);

		// These fields are disabled by edit(List), so they are switched back on here.
		mArtNoTF.setEnabled(true);
		mOrderTF.setEnabled(true);
		mForSaleChkBox.setEnabled(true);

		// Create mode: every current article number is indexed so verifyContents can reject a
		// duplicate. When two effects share an article number, the later one replaces the earlier,
		// which is still enough for a presence test.
		if(effect==null){
			if(mStockMap==null){
				// A capacity of twice the stock count keeps the map below the default load factor
				// once every entry is added.
				mStockMap=new HashMap(mStock.getStockCount()*2);
			}
			StockEffect		stockEffect;
			int				stockCount;

			stockCount=mStock.getStockCount();
			for(int i=0;i<stockCount;i++){
				stockEffect=mStock.getEffectAt(i);
				mStockMap.put(stockEffect.getArtNo(),stockEffect);
			}
		}else{
			// An existing effect keeps its own article number, so there is no duplicate check and
			// the map is released.
			if(mStockMap!=null){
				mStockMap.clear();
				mStockMap=null;
			}
		}

		// The per-field check boxes only matter in multi mode, so all of them are hidden here.
		mCategoryChkBox.setVisible(false);
		mColorChkBox.setVisible(false);
		mManufacturerChkBox.setVisible(false);
		mSizeChkBox.setVisible(false);
		mNameChkBox.setVisible(false);
		mShotsChkBox.setVisible(false);
		mOutPriceChkBox.setVisible(false);
		mPrefireChkBox.setVisible(false);
		mDurationChkBox.setVisible(false);
		mStockChkBox.setVisible(false);
		mLimitChkBox.setVisible(false);
		mUNChkBox.setVisible(false);
		mWeightChkBox.setVisible(false);
		mNetExpChkBox.setVisible(false);
		mInPriceChkBox.setVisible(false);
		mInMinChkBox.setVisible(false);
		mInBatchChkBox.setVisible(false);
		mOutBatchChkBox.setVisible(false);
		mOutMinChkBox.setVisible(false);
		mWholeSaleChkBox.setVisible(false);

		// Set before the supplier request and initFromTarget, because both read the mode from
		// these two fields.
		mTargetEffect=effect;
		mEffectList=null;

		// The combo falls back to the empty placeholder and stays disabled until setIDList has
		// reloaded the supplier list.
		mManufacturerCB.setSelectedIndex(0);
		mManufacturerCB.setEnabled(false);

		// Requests the supplier IDs with this dialog as requestor; the answer arrives through
		// setIDList.
		mStock.getConnection().getContactsHandler().getSupplierIDList(1,null,this);

		// Delete is possible only for an existing effect while the connection is online;
		// initFromTarget applies the same rule.
		mBtnDelete.setEnabled(!mStock.getConnection().isOffline()&&effect!=null);

		initFromTarget();
	}

	/**
	 * Prepares the dialog for several effects at once. A null list throws NullPointerException and
	 * fewer than two entries throw IllegalArgumentException, so a single effect has to go through
	 * edit(StockEffect).
	 */
	public void edit(List effectList){
		if(effectList==null){
			throw(new NullPointerException());
		}
		if(effectList.size()<2){
			throw(new IllegalArgumentException());
		}

		setTitle(MULTI_TITLE);

		// The OK action never applies article number, order number or for-sale state in multi
		// mode. They are therefore disabled, and for-sale is shown unticked.
		mArtNoTF.setEnabled(false);
		mOrderTF.setEnabled(false);
		mForSaleChkBox.setEnabled(false);
		mForSaleChkBox.setSelected(false);

		mCategoryChkBox.setVisible(true);
		mColorChkBox.setVisible(true);
		mManufacturerChkBox.setVisible(true);
		mSizeChkBox.setVisible(true);
		mNameChkBox.setVisible(true);
		mShotsChkBox.setVisible(true);
		mOutPriceChkBox.setVisible(true);
		mPrefireChkBox.setVisible(true);
		mDurationChkBox.setVisible(true);
		mStockChkBox.setVisible(true);
		mLimitChkBox.setVisible(true);
		mUNChkBox.setVisible(true);
		mWeightChkBox.setVisible(true);
		mNetExpChkBox.setVisible(true);
		mInPriceChkBox.setVisible(true);
		mInMinChkBox.setVisible(true);
		mInBatchChkBox.setVisible(true);
		mOutBatchChkBox.setVisible(true);
		mOutMinChkBox.setVisible(true);
		mWholeSaleChkBox.setVisible(true);

		// Multi mode makes no duplicate check, so mStockMap is left untouched and verifyContents
		// ignores it.
		mTargetEffect=null;
		mEffectList=effectList;

		mManufacturerCB.setSelectedIndex(0);
		mManufacturerCB.setEnabled(false);

		mStock.getConnection().getContactsHandler().getSupplierIDList(1,null,this);

		// Deletion is offered only for a single effect.
		mBtnDelete.setEnabled(false);

		initFromTarget();
	}

	/**
	 * Gives the inner actions a reference to the dialog, since this inside them refers to the
	 * action.
	 */
	private JDialog getDialogRef(){
		return this;
	}

	/**
	 * Copies the current target or list into the fields. Locals start as the blank values used
	 * when creating: zero for most numbers, 1 for purchase minimum and batch, empty strings, and
	 * category 0. In multi mode a field keeps its blank value unless every effect shares it.
	 */
	private void initFromTarget(){
		StockCategory			category;
		StockClass				stockClass;
		StockEffect				effect;
		StockEffect				effect2;
		ContactInterface		supplier;
		int						size=0;
		int						shots=0;
		int						stock=0;
		int						limit=0;
		int						cat=0;
		int						classKey=0;
		int						colorFlag=0;
		int						colorTest;
		int						weight=0;
		int						netExp=0;
		int						tmpColorFlag;
		int						testInt;
		int						inMin=1;
		int						inBatch=1;
		int						outMin=0;
		int						outBatch=0;
		int						matches;
		int						count;
		double					wholesale=0.0;
		double					price=0.0;
		double					prefire=0.0;
		double					duration=0.0;
		double					inPrice=0.0;
		double					prevVal;
		String					artNo="";
		String					name="";
		String					orderNo="";

		// Create or single-edit mode; with no target all locals keep their blank values.
		if(mEffectList==null){
			if(mTargetEffect!=null){
				size=mTargetEffect.getSize();
				artNo=mTargetEffect.getArtNo();
				orderNo=mTargetEffect.getOrderNo();
				name=mTargetEffect.getName();
				shots=mTargetEffect.getNumShots();
				price=mTargetEffect.getOutPrice();
				// Stored thousandths become seconds for display: 2500 shows as 2.5.
				prefire=mTargetEffect.getPrefire()/1000.0;
				duration=mTargetEffect.getDuration()/1000.0;
				stock=mTargetEffect.getStockCount();
				limit=mTargetEffect.getStockLimit();
				category=mTargetEffect.getCategory();
				// The category and its value are read without a null check, so an edited effect
				// must have a category.
				cat=category.getValue();

				stockClass=mTargetEffect.getStockClass();
				if(stockClass!=null){
					classKey=stockClass.getKey();
				}

				colorFlag=mTargetEffect.getColor();

				weight=mTargetEffect.getWeight();
				netExp=mTargetEffect.getNetExplosive();

				inPrice=mTargetEffect.getInPrice();
				inMin=mTargetEffect.getInOrderMin();
				inBatch=mTargetEffect.getInOrderBatch();

				wholesale=mTargetEffect.getWholesalePrice();
				outBatch=mTargetEffect.getOutOrderBatch();
				outMin=mTargetEffect.getOutOrderMin();

				mBtnDelete.setEnabled(!mStock.getConnection().isOffline());
			}else{
				mBtnDelete.setEnabled(false);
			}
		}else{
			// In multi mode OK is enabled up front. Every field check box is cleared before the
			// shared-value scans below tick some of them.
			mBtnOK.setEnabled(true);

			mCategoryChkBox.setSelected(false);
			mColorChkBox.setSelected(false);
			mManufacturerChkBox.setSelected(false);
			mSizeChkBox.setSelected(false);
			mNameChkBox.setSelected(false);
			mShotsChkBox.setSelected(false);
			mOutPriceChkBox.setSelected(false);
			mPrefireChkBox.setSelected(false);
			mDurationChkBox.setSelected(false);
			mStockChkBox.setSelected(false);
			mLimitChkBox.setSelected(false);
			mUNChkBox.setSelected(false);
			mWeightChkBox.setSelected(false);
			mNetExpChkBox.setSelected(false);
			mInBatchChkBox.setSelected(false);
			mInMinChkBox.setSelected(false);
			mInPriceChkBox.setSelected(false);
			mWholeSaleChkBox.setSelected(false);
			mOutBatchChkBox.setSelected(false);
			mOutMinChkBox.setSelected(false);

			// A field is only filled in and checked when all selected effects share its value
			count=mEffectList.size();
			effect2=null;
			effect=(StockEffect)mEffectList.get(0);

			effect2=null;
			testInt=effect.getSize();
			// Each scan stops at the first effect that differs from the first one, so matches
			// equals count only when all agree. For example, sizes 50, 50 and 75 stop at matches 2
			// of 3, so size stays 0 and its box stays unticked.
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(effect2.getSize()!=testInt){
					break;
				}
			}
			if(matches==count){
				size=testInt;
				mSizeChkBox.setSelected(true);
			}

			// Manufacturers are compared by reference. No field value is set here, because
			// setIDList selects the first effect's manufacturer once the list arrives and this box
			// is ticked.
			supplier=((StockEffect)mEffectList.get(0)).getManufacturer();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(effect2.getManufacturer()!=supplier){
					break;
				}
			}
			if(matches==count){
				mManufacturerChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getNumShots();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(effect2.getNumShots()!=testInt){
					break;
				}
			}
			if(matches==count){
				shots=testInt;
				mShotsChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getStockCount();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(effect2.getStockCount()!=testInt){
					break;
				}
			}
			if(matches==count){
				stock=testInt;
				mStockChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getStockLimit();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(effect2.getStockLimit()!=testInt){
					break;
				}
			}
			if(matches==count){
				limit=testInt;
				mLimitChkBox.setSelected(true);
			}

			effect2=null;
			// Prices within 0.01 of the first effect's price count as shared, and the first
			// effect's price is the one shown.
			prevVal=((StockEffect)mEffectList.get(0)).getOutPrice();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(Math.abs(effect2.getOutPrice()-prevVal)>=0.01){
					break;
				}
			}
			if(matches==count){
				price=prevVal;
				mOutPriceChkBox.setSelected(true);
			}

			effect2=null;
			// Prefire is compared as stored thousandths with the same 0.01 tolerance and converted
			// to seconds only when shared: 1500 shows as 1.5.
			prevVal=((StockEffect)mEffectList.get(0)).getPrefire();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(Math.abs(effect2.getPrefire()-prevVal)>=0.01){
					break;
				}
			}
			if(matches==count){
				prefire=prevVal/1000.0;
				mPrefireChkBox.setSelected(true);
			}

			effect2=null;
			prevVal=((StockEffect)mEffectList.get(0)).getDuration();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(Math.abs(effect2.getDuration()-prevVal)>=0.01){
					break;
				}
			}
			if(matches==count){
				duration=prevVal/1000.0;
				mDurationChkBox.setSelected(true);
			}

			effect2=null;
			// Names must match exactly, including case, through compareTo.
			String testVal=((StockEffect)mEffectList.get(0)).getName();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testVal.compareTo(effect2.getName())!=0){
					break;
				}
			}
			if(matches==count){
				name=testVal;
				mNameChkBox.setSelected(true);
			}

			effect2=null;
			// Categories are compared by value, not by object.
			testInt=((StockEffect)mEffectList.get(0)).getCategory().getValue();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getCategory().getValue()){
					break;
				}
			}
			if(matches==count){
				cat=testInt;
				mCategoryChkBox.setSelected(true);
			}

			effect2=null;
			// The colour bit set must be identical across all effects.
			tmpColorFlag=((StockEffect)mEffectList.get(0)).getColor();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(tmpColorFlag!=effect2.getColor()){
					break;
				}
			}
			if(matches==count){
				colorFlag=tmpColorFlag;
				mColorChkBox.setSelected(true);
			}

			effect2=null;
			stockClass=((StockEffect)mEffectList.get(0)).getStockClass();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(stockClass!=effect2.getStockClass()){
					break;
				}
			}
			// The UN box is ticked only when all effects share a non-null class. A shared absence
			// of class leaves classKey 0 and the box unticked.
			if(matches==count){
				if(stockClass!=null)
					classKey=stockClass.getKey();
				else
					classKey=0;
				mUNChkBox.setSelected(stockClass!=null);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getWeight();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getWeight()){
					break;
				}
			}
			if(matches==count){
				weight=testInt;
				mWeightChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getNetExplosive();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getNetExplosive()){
					break;
				}
			}
			if(matches==count){
				netExp=testInt;
				mNetExpChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getInOrderMin();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getInOrderMin()){
					break;
				}
			}
			if(matches==count){
				inMin=testInt;
				mInMinChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getInOrderBatch();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getInOrderBatch()){
					break;
				}
			}
			if(matches==count){
				inBatch=testInt;
				mInBatchChkBox.setSelected(true);
			}

			effect2=null;
			prevVal=((StockEffect)mEffectList.get(0)).getInPrice();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(Math.abs(effect2.getInPrice()-prevVal)>=0.01){
					break;
				}
			}
			if(matches==count){
				inPrice=prevVal;
				mInPriceChkBox.setSelected(true);
			}

			effect2=null;
			prevVal=((StockEffect)mEffectList.get(0)).getWholesalePrice();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(Math.abs(effect2.getWholesalePrice()-prevVal)>=0.01){
					break;
				}
			}
			if(matches==count){
				wholesale=prevVal;
				mWholeSaleChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getOutOrderMin();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getOutOrderMin()){
					break;
				}
			}
			if(matches==count){
				outMin=testInt;
				mOutMinChkBox.setSelected(true);
			}

			effect2=null;
			testInt=((StockEffect)mEffectList.get(0)).getOutOrderBatch();
			for(matches=1;matches<count;matches++){
				effect2=(StockEffect)mEffectList.get(matches);
				if(testInt!=effect2.getOutOrderBatch()){
					break;
				}
			}
			if(matches==count){
				outBatch=testInt;
				mOutBatchChkBox.setSelected(true);
			}
		}

		// Fields are written after the mode branches, so this one block serves create, single and
		// multi mode.
		mSizeTF.setValue(size);
		mArtNoTF.setText(artNo);
		mOrderTF.setText(orderNo);
		mNameTF.setText(name);
		// Runs once article number and name are set, since OK depends only on those two fields,
		// mStockMap and the mode.
		verifyContents(null);
		mShotsTF.setValue(shots);
		mOutPriceTF.setValue(price);
		mPrefireTF.setValue(prefire);
		mDurationTF.setValue(duration);
		mStockTF.setValue(stock);
		mLimitTF.setValue(limit);
		mWeightTF.setValue(weight);
		mNetExpTF.setValue(netExp);
		mInPriceTF.setValue(inPrice);
		mInMinNTF.setValue(inMin);
		mInBatchNTF.setValue(inBatch);

		// For-sale reflects a single record only; in multi mode edit(List) has already unticked
		// and disabled it.
		if(mEffectList==null){
			mForSaleChkBox.setSelected(mTargetEffect!=null&&mTargetEffect.isForSale());
		}

		mWholesaleNTF.setValue(wholesale);
		mOutMinNTF.setValue(outMin);
		mOutBatchNTF.setValue(outBatch);

		// Looks the category up by value. Create mode, and an unshared category in multi mode,
		// both select the key 0 entry.
		mCategoryCB.setSelectedItem(StockCategory.Storage.getInstance().get(cat));
		// classKey 0 stands for no class and selects the placeholder at index 0. Either selection
		// fires actionPerformed, which refreshes the classification labels.
		if(classKey!=0){
			mUNCB.setSelectedItem(StockClass.Storage.getInstance().get(classKey));
		}else if(mUNCB.getItemCount()>0){
			mUNCB.setSelectedIndex(0);
		}

		// Ticks slot i when bit 1<<(i-1) is set: a flag of 6 ticks slots 2 and 3 and clears the
		// rest.
		colorTest=1;
		for(int i=1;i<32;i++){
			if(mColorChkBoxes[i]!=null){
				mColorChkBoxes[i].setSelected((colorFlag&colorTest)!=0);
			}
			colorTest*=2;
		}
	}

	/**
	 * Builds the content pane with SpringLayout: a tab pane above, with OK, Cancel and Delete in
	 * one row beneath it.
	 */
	private void init(){
		SpringLayout	layout;
		Container		cp;
		JPanel			panel;
		boolean			isOffline;
		ResourceBundle	bundle;

		layout=new SpringLayout();

		cp=getContentPane();
		cp.setLayout(layout);

		bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());

		// The connection state is read once, at construction. When offline, the wholesale and
		// usage tabs are left out, but their panels are still built, so the fields the OK action
		// reads exist either way.
		isOffline=mStock.getConnection().isOffline();

		mBtnOK=new JButton(new OKAction(StringConstants.OK));
		// OK starts disabled; initFromTarget and verifyContents decide its state once an edit
		// begins.
		mBtnOK.setEnabled(false);
		cp.add(mBtnOK);

		mBtnCancel=new JButton(new CancelAction(StringConstants.CANCEL));
		cp.add(mBtnCancel);

		Component[]		buttons={mBtnOK,mBtnCancel};
		// OK and Cancel are given one common width.
		SpringLayoutHelper.makeSameWidth(layout,buttons,buttons.length);

		mBtnDelete=new JButton(new DeleteAction(bundle.getString("deleteEffect")));
		cp.add(mBtnDelete);

		mTabPane=new JTabbedPane();

		// The general panel is created first because it sets mPanelWidth, which createColorPanel
		// and createClassificationPanel read.
		mTabPane.addTab(bundle.getString("stockEditGeneral"),createGeneralPanel());
		mTabPane.addTab(bundle.getString("stockEditColor"),createColorPanel());

		panel=createWholesalePanel();
		if(!isOffline)
			mTabPane.addTab(bundle.getString("stockEditWholesale"),panel);

		mTabPane.addTab(bundle.getString("stockEditClassification"),createClassificationPanel());
		mTabPane.addTab(StringConstants.NOTES,createNotesPanel());

		panel=createUsagePanel();
		if(!isOffline)
			mTabPane.addTab(bundle.getString("stockEditUsage"),panel);

		cp.add(mTabPane);

		SpringLayout.Constraints	constraints;

		constraints=layout.getConstraints(mTabPane);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(SpringLayoutHelper.VERTBORDERSPRING);

		// Cancel sits below the tab pane, flush with its right edge, with OK to its left. Delete
		// shares that row at the tab pane's left edge.
		layout.putConstraint(SpringLayout.EAST,mBtnCancel,SpringLayoutHelper.SPRINGZERO,SpringLayout.EAST,mTabPane);
		layout.putConstraint(SpringLayout.NORTH,mBtnCancel,SpringLayoutHelper.VERTSPACESPRING,SpringLayout.SOUTH,mTabPane);

		layout.putConstraint(SpringLayout.EAST,mBtnOK,SpringLayoutHelper.HORZBORDERSPRINGNEG,SpringLayout.WEST,mBtnCancel);
		layout.putConstraint(SpringLayout.NORTH,mBtnOK,SpringLayoutHelper.SPRINGZERO,SpringLayout.NORTH,mBtnCancel);

		layout.putConstraint(SpringLayout.NORTH,mBtnDelete,SpringLayoutHelper.SPRINGZERO,SpringLayout.NORTH,mBtnOK);
		layout.putConstraint(SpringLayout.WEST,mBtnDelete,SpringLayoutHelper.SPRINGZERO,SpringLayout.WEST,mTabPane);

		SpringLayout.Constraints	cpConstraints=layout.getConstraints(cp);
		constraints=layout.getConstraints(mTabPane);
		SpringLayout.Constraints	btnConstraints=layout.getConstraints(mBtnCancel);

		// The content pane's right and bottom edges come from the tab pane and Cancel plus a
		// border, which gives pack the size to use.
		cpConstraints.setConstraint(SpringLayout.EAST,Spring.sum(constraints.getConstraint(SpringLayout.EAST),SpringLayoutHelper.HORZBORDERSPRING));
		cpConstraints.setConstraint(SpringLayout.SOUTH,Spring.sum(btnConstraints.getConstraint(SpringLayout.SOUTH),SpringLayoutHelper.VERTBORDERSPRING));

		setResizable(false);
	}

	/**
	 * Builds the general tab in six rows: category and manufacturer, name, size and article
	 * number, shots and sale price, prefire and duration, then stock and limit. Each row is laid
	 * out horizontally and placed 6 pixels below the previous row.
	 */
	private JPanel createGeneralPanel(){
		SpringLayout	layout;
		JPanel			panel;
		StockCategory	category;
		ResourceBundle	bundle;

		layout=new SpringLayout();
		panel=new JPanel(layout);

		bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());

		mCategoryChkBox=new JCheckBox("");
		panel.add(mCategoryChkBox);

		int			tmpKey;

		mCategoryCB=new JComboBox();

		category=null;
		// Categories are added for keys 1, 2, 4, 8 and so on, up to the first missing key. The key
		// 0 category, if present, goes last.
		for(tmpKey=1;(category=StockCategory.Storage.getInstance().get(tmpKey))!=null;tmpKey*=2){
			mCategoryCB.addItem(category);
		}
		category=StockCategory.Storage.getInstance().get(0);
		if(category!=null){
			mCategoryCB.addItem(category);
		}

		panel.add(mCategoryCB);

		mCategoryLabel=new JLabel(StringConstants.CATEGORY+" :");
		panel.add(mCategoryLabel);

		mManufacturerChkBox=new JCheckBox("");
		panel.add(mManufacturerChkBox);

		mManufacturerCB=new JComboBox();
		// Empty placeholder at index 0, which stands for no manufacturer. setIDList keeps it and
		// replaces only the items after it.
		mManufacturerCB.addItem("");
		panel.add(mManufacturerCB);
		// The supplier request is also made during construction, so the combo is filled even
		// before the first edit call.
		mStock.getConnection().getContactsHandler().getSupplierIDList(1,null,this);

		mManufacturerLabel=new JLabel(bundle.getString("stockEditSupplier")+" :");
		panel.add(mManufacturerLabel);

		mSizeChkBox=new JCheckBox("");
		panel.add(mSizeChkBox);

		mSizeLabel=new JLabel(bundle.getString("stockEditSize")+" :");
		panel.add(mSizeLabel);

		mSizeTF=new NumberTextField(new Integer(0));
		mSizeTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mSizeTF);

		mArtNoChkBox=new JCheckBox("");
		// Hidden, but added so that the size and article number row keeps a check-box column like
		// the other rows.
		mArtNoChkBox.setVisible(false);
		panel.add(mArtNoChkBox);

		mArtNoLabel=new JLabel(bundle.getString("stockEditArtNo")+" :");
		panel.add(mArtNoLabel);

		mArtNoTF=new JTextField(8);
		mArtNoTF.setHorizontalAlignment(SwingConstants.CENTER);
		// Changes to the article number or the name re-run verifyContents through this dialog's
		// document-listener methods.
		mArtNoTF.getDocument().addDocumentListener(this);
		panel.add(mArtNoTF);

		mNameLabel=new JLabel(StringConstants.NAME+" :");
		panel.add(mNameLabel);

		mNameChkBox=new JCheckBox("");
		panel.add(mNameChkBox);

		mNameTF=new JTextField(25);
		mNameTF.getDocument().addDocumentListener(this);
		panel.add(mNameTF);

		mPrefireChkBox=new JCheckBox("");
		panel.add(mPrefireChkBox);

		mPrefireLabel=new JLabel(bundle.getString("stockEditPrefire")+" :");
		panel.add(mPrefireLabel);

		mPrefireTF=new NumberTextField(new Double(0.0));
		mPrefireTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mPrefireTF);

		mDurationChkBox=new JCheckBox("");
		panel.add(mDurationChkBox);

		mDurationLabel=new JLabel(bundle.getString("stockEditDuration")+" :");
		panel.add(mDurationLabel);

		mDurationTF=new NumberTextField(new Double(0.0));
		mDurationTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mDurationTF);

		mShotsChkBox=new JCheckBox("");
		panel.add(mShotsChkBox);

		mShotsLabel=new JLabel(bundle.getString("stockEditShots")+" :");
		panel.add(mShotsLabel);

		mShotsTF=new NumberTextField(new Integer(0));
		mShotsTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mShotsTF);

		mOutPriceChkBox=new JCheckBox("");
		panel.add(mOutPriceChkBox);

		mOutPriceLabel=new JLabel(bundle.getString("stockEditOutPrice")+" :");
		panel.add(mOutPriceLabel);

		mOutPriceTF=new NumberTextField(new Double(0.0));
		mOutPriceTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mOutPriceTF);

		mStockChkBox=new JCheckBox("");
		panel.add(mStockChkBox);

		mStockLabel=new JLabel(bundle.getString("stockEditStock")+" :");
		panel.add(mStockLabel);

		mStockTF=new NumberTextField(new Integer(0));
		mStockTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mStockTF);

		mLimitChkBox=new JCheckBox("");
		panel.add(mLimitChkBox);

		mLimitLabel=new JLabel(bundle.getString("stockEditLimit")+" :");
		panel.add(mLimitLabel);

		mLimitTF=new NumberTextField(new Integer(0));
		mLimitTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mLimitTF);

		Component[]		labels=new Component[10];

		labels[0]=mCategoryLabel;
		labels[1]=mNameLabel;
		labels[2]=mSizeLabel;
		labels[3]=mPrefireLabel;
		labels[4]=mShotsLabel;
		labels[5]=mStockLabel;

		// Three width groups (first-column labels, second-column labels and all input fields) make
		// the columns line up across rows.
		SpringLayoutHelper.makeSameWidth(layout,labels,6);

		labels[0]=mManufacturerLabel;
		labels[1]=mArtNoLabel;
		labels[2]=mDurationLabel;
		labels[3]=mOutPriceLabel;
		labels[4]=mLimitLabel;

		SpringLayoutHelper.makeSameWidth(layout,labels,5);

		labels[0]=mCategoryCB;
		labels[1]=mManufacturerCB;
		labels[2]=mArtNoTF;
		labels[3]=mSizeTF;
		labels[4]=mPrefireTF;
		labels[5]=mDurationTF;
		labels[6]=mShotsTF;
		labels[7]=mOutPriceTF;
		labels[8]=mStockTF;
		labels[9]=mLimitTF;

		SpringLayoutHelper.makeSameWidth(layout,labels,10);

		Component[]				tmpArray1=new Component[6];
		SpringLayout.Constraints[] prevRowConstraints=new SpringLayout.Constraints[1];

		SpringLayout.Constraints	constraints;
		Rectangle				bounds;

		// The first row starts at the panel border.
		constraints=layout.getConstraints(mCategoryChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(SpringLayoutHelper.VERTBORDERSPRING);
		prevRowConstraints[0]=constraints;

		tmpArray1[0]=mCategoryChkBox;
		tmpArray1[1]=mCategoryLabel;
		tmpArray1[2]=mCategoryCB;

		tmpArray1[3]=mManufacturerChkBox;
		tmpArray1[4]=mManufacturerLabel;
		tmpArray1[5]=mManufacturerCB;

		// layoutHorizontally returns the row's bounds, and the bottom of those bounds positions
		// the next row.
		bounds=SpringLayoutHelper.layoutHorizontally(layout,tmpArray1,6,true);

		constraints=layout.getConstraints(mNameChkBox);
		constraints.setX(prevRowConstraints[0].getX());
		// Each later row starts at the first row's X and at the border plus the previous row's
		// bottom plus 6.
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,Spring.constant(((int)bounds.getMaxY())+6)));

		prevRowConstraints[0]=constraints;

		tmpArray1[0]=mNameChkBox;
		tmpArray1[1]=mNameLabel;
		tmpArray1[2]=mNameTF;

		bounds=SpringLayoutHelper.layoutHorizontally(layout,tmpArray1,3,true);

		Spring			springWidth;

		// Stretches the name field so its right edge meets the manufacturer combo's right edge:
		// the width is the manufacturer's east edge minus the name field's west edge.
		springWidth=Spring.sum(layout.getConstraints(mManufacturerCB).getConstraint(SpringLayout.EAST),Spring.minus(layout.getConstraints(mNameTF).getConstraint(SpringLayout.WEST)));
		layout.getConstraints(mNameTF).setWidth(springWidth);

		constraints=layout.getConstraints(mSizeChkBox);
		constraints.setX(prevRowConstraints[0].getX());
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,Spring.constant(((int)bounds.getMaxY())+6)));

		prevRowConstraints[0]=constraints;

		tmpArray1[0]=mSizeChkBox;
		tmpArray1[1]=mSizeLabel;
		tmpArray1[2]=mSizeTF;
		tmpArray1[3]=mArtNoChkBox;
		tmpArray1[4]=mArtNoLabel;
		tmpArray1[5]=mArtNoTF;

		bounds=SpringLayoutHelper.layoutHorizontally(layout,tmpArray1,6,true);

		constraints=layout.getConstraints(mShotsChkBox);
		constraints.setX(prevRowConstraints[0].getX());
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,Spring.constant(((int)bounds.getMaxY())+6)));

		prevRowConstraints[0]=constraints;

		tmpArray1[0]=mShotsChkBox;
		tmpArray1[1]=mShotsLabel;
		tmpArray1[2]=mShotsTF;
		tmpArray1[3]=mOutPriceChkBox;
		tmpArray1[4]=mOutPriceLabel;
		tmpArray1[5]=mOutPriceTF;

		bounds=SpringLayoutHelper.layoutHorizontally(layout,tmpArray1,6,true);

		constraints=layout.getConstraints(mPrefireChkBox);
		constraints.setX(prevRowConstraints[0].getX());
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,Spring.constant(((int)bounds.getMaxY())+6)));

		prevRowConstraints[0]=constraints;

		tmpArray1[0]=mPrefireChkBox;
		tmpArray1[1]=mPrefireLabel;
		tmpArray1[2]=mPrefireTF;
		tmpArray1[3]=mDurationChkBox;
		tmpArray1[4]=mDurationLabel;
		tmpArray1[5]=mDurationTF;

		bounds=SpringLayoutHelper.layoutHorizontally(layout,tmpArray1,6,true);

		constraints=layout.getConstraints(mStockChkBox);
		constraints.setX(prevRowConstraints[0].getX());
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,Spring.constant(((int)bounds.getMaxY())+6)));

		prevRowConstraints[0]=constraints;

		tmpArray1[0]=mStockChkBox;
		tmpArray1[1]=mStockLabel;
		tmpArray1[2]=mStockTF;
		tmpArray1[3]=mLimitChkBox;
		tmpArray1[4]=mLimitLabel;
		tmpArray1[5]=mLimitTF;

		bounds=SpringLayoutHelper.layoutHorizontally(layout,tmpArray1,6,true);

		SpringLayout.Constraints	panelConstraints=layout.getConstraints(panel);

		// The panel's preferred size ends one border past the manufacturer combo and the limit
		// field. Its width is kept in mPanelWidth for the other tabs.
		panelConstraints.setConstraint(SpringLayout.EAST,Spring.sum(layout.getConstraints(mManufacturerCB).getConstraint(SpringLayout.EAST),SpringLayoutHelper.HORZBORDERSPRING));
		panelConstraints.setConstraint(SpringLayout.SOUTH,Spring.sum(layout.getConstraints(mLimitTF).getConstraint(SpringLayout.SOUTH),SpringLayoutHelper.VERTBORDERSPRING));

		mPanelWidth=panelConstraints.getWidth();

		return(panel);
	}

	/**
	 * Builds the classification tab: the UN class combo with its description, three read-only
	 * labels showing details of the selected class, and weight and net explosive fields.
	 */
	private JPanel createClassificationPanel(){
		SpringLayout		layout=new SpringLayout();
		JPanel				panel=new JPanel(layout);
		StockClass			stockClass;
		ResourceBundle		bundle;

		bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());

		mUNChkBox=new JCheckBox();
		panel.add(mUNChkBox);

		mUNLabel=new JLabel(bundle.getString("stockEditUN")+" :");
		panel.add(mUNLabel);

		mUNDescLabel=new JLabel("Detonerande stubin, svag verkan (r\u02c6rstubin)");
		mUNDescLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mUNDescLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(mUNDescLabel);

		int				key;

		mUNCB=new JComboBox();
		// A placeholder class with key -1 is added to the class storage if missing, and it always
		// takes index 0. The OK action stores it as no class.
		stockClass=StockClass.Storage.getInstance().get(-1);
		if(stockClass==null){
			stockClass=StockClass.Storage.getInstance().add(-1," ",0,0,0," ");
		}

		key=1;

		mUNCB.addItem(stockClass);

		// Classes are added for keys 1, 2, 3 and so on, up to the first missing key, so a gap ends
		// the list.
		while((stockClass=StockClass.Storage.getInstance().get(key++))!=null){
			mUNCB.addItem(stockClass);
		}

		// This dialog's actionPerformed updates the description and detail labels on each
		// selection.
		mUNCB.addActionListener(this);
		panel.add(mUNCB);

		mClassLabel=new JLabel(bundle.getString("stockEditClass")+" : ");
		mClassLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(mClassLabel);

		mClassValue=new JLabel("36040000");
		mClassValue.setHorizontalAlignment(SwingConstants.CENTER);
		mClassValue.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(mClassValue);

		mNHMLabel=new JLabel(bundle.getString("stockEditNHM")+" : ");
		mNHMLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(mNHMLabel);

		mNHMValue=new JLabel(" ");
		mNHMValue.setHorizontalAlignment(SwingConstants.CENTER);
		mNHMValue.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(mNHMValue);

		mIMDGLabel=new JLabel(bundle.getString("stockEditIMDG")+" : ");
		mIMDGLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(mIMDGLabel);

		mIMDGValue=new JLabel(" ");
		mIMDGValue.setHorizontalAlignment(SwingConstants.CENTER);
		mIMDGValue.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(mIMDGValue);

		mWeightChkBox=new JCheckBox();
		panel.add(mWeightChkBox);

		mWeightLabel=new JLabel(bundle.getString("stockEditWeight")+" : ");
		panel.add(mWeightLabel);

		mWeightTF=new NumberTextField(new Integer(0));
		mWeightTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mWeightTF);

		mNetExpChkBox=new JCheckBox();
		panel.add(mNetExpChkBox);

		mNetExpLabel=new JLabel(bundle.getString("stockEditNetExpl")+" : ");
		panel.add(mNetExpLabel);

		mNetExpTF=new NumberTextField(new Integer(0));
		mNetExpTF.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(mNetExpTF);

		Component[]			components=new Component[9];

		components[0]=mUNChkBox;
		components[1]=mWeightChkBox;
		SpringLayoutHelper.makeSameWidth(layout,components,2);

		components[0]=mUNLabel;
		components[1]=mWeightLabel;
		SpringLayoutHelper.makeSameWidth(layout,components,2);

		SpringLayout.Constraints	constraints;
		Rectangle					bounds;
		Spring						spring;

		constraints=layout.getConstraints(mUNChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(SpringLayoutHelper.VERTBORDERSPRING);

		components[0]=mClassLabel;
		components[1]=mNHMLabel;
		components[2]=mIMDGLabel;

		SpringLayoutHelper.makeSameWidth(layout,components,3);

		components[0]=mClassValue;
		components[1]=mNHMValue;
		components[2]=mIMDGValue;
		SpringLayoutHelper.makeSameWidth(layout,components,3);

		components[0]=mUNCB;
		components[1]=mWeightTF;
		components[2]=mNetExpTF;
		SpringLayoutHelper.makeSameWidth(layout,components,3);

		components[0]=mUNChkBox;
		components[1]=mUNLabel;
		components[2]=mUNCB;
		components[3]=mUNDescLabel;

		// The UN row's bounds decide where the detail row below it starts.
		bounds=SpringLayoutHelper.layoutHorizontally(layout,components,4,true);

		constraints=layout.getConstraints(mUNDescLabel);
		SpringLayout.Constraints	infoConstraints=constraints;
		// The description label stretches from its own X to the general panel's width, less one
		// border.
		spring=Spring.sum(mPanelWidth,Spring.minus(constraints.getX()));
		spring=Spring.sum(spring,SpringLayoutHelper.HORZBORDERSPRINGNEG);
		infoConstraints.setWidth(spring);

		// The width left for the three detail labels is the description width minus five
		// horizontal gaps and three value widths, split equally by integer division. For example,
		// 400 left over gives each label 133.
		spring=Spring.sum(spring,SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRINGNEG,5));
		spring=Spring.sum(spring,SpringLayoutHelper.mulSpring(layout.getConstraints(mClassValue).getWidth(),-3));
		components[0]=mClassLabel;
		components[1]=mNHMLabel;
		components[2]=mIMDGLabel;
		SpringLayoutHelper.makeSameWidth(layout,components,3,spring.getValue()/3);

		components[0]=mClassLabel;
		components[1]=mClassValue;
		components[2]=mNHMLabel;
		components[3]=mNHMValue;
		components[4]=mIMDGLabel;
		components[5]=mIMDGValue;

		// The detail row starts under the description, aligned with its left edge.
		constraints=layout.getConstraints(mClassLabel);
		constraints.setX(layout.getConstraints(mUNDescLabel).getX());
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,Spring.constant((int)bounds.getMaxY())));

		bounds=SpringLayoutHelper.layoutHorizontally(layout,components,6,true);

		infoConstraints=layout.getConstraints(mIMDGValue);
		// The last value label is widened so the row ends flush with the description label's right
		// edge.
		spring=Spring.sum(layout.getConstraints(mUNDescLabel).getConstraint(SpringLayout.EAST),Spring.minus(infoConstraints.getX()));
		infoConstraints.setWidth(spring);

		constraints=layout.getConstraints(mWeightChkBox);
		constraints.setX(layout.getConstraints(mUNChkBox).getX());
		// The weight row sits five vertical gaps below the detail row.
		constraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,5),Spring.constant((int)bounds.getMaxY())));

		components[0]=mWeightChkBox;
		components[1]=mWeightLabel;
		components[2]=mWeightTF;
		components[3]=mNetExpChkBox;
		components[4]=mNetExpLabel;
		components[5]=mNetExpTF;

		bounds=SpringLayoutHelper.layoutHorizontally(layout,components,6,true);

		return(panel);
	}

	/**
	 * Builds the colour tab: a master check box and label, then the colour boxes in rows that fit
	 * within mPanelWidth.
	 */
	private JPanel createColorPanel(){
		SpringLayout	layout=new SpringLayout();
		JPanel			panel=new JPanel(layout);
		ResourceBundle	bundle;
		String			label;

		Component[]		components=new Component[5];

		bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());

		mColorLabel=new JLabel(bundle.getString("stockEditColor")+" :");

		panel.add(mColorLabel);

		mColorChkBox=new JCheckBox();
		panel.add(mColorChkBox);

		int			destKey=0;
		int			colorFlag=1;

		// One check box per colour found in the resource bundle
		for(int i=1;i<32;i++){
			// The key tried is stockColor followed by the current bit value. A missing key throws
			// MissingResourceException, which is caught and leaves the slot null. colorFlag
			// doubles only when a key is found, while the slot index advances on every pass.
			try{
				label=bundle.getString("stockColor"+colorFlag);
				mColorChkBoxes[i]=new JCheckBox(label);
				panel.add(mColorChkBoxes[i]);
				destKey++;
				colorFlag*=2;
			}catch(Exception ex){
			}
		}

		// Collects the filled slots in order so rows can be laid out without gaps; indices[k] is
		// the slot of the k-th box.
		int[]			indices=new int[destKey];
		Component[]		boxes=new Component[destKey];

		destKey=0;
		for(int i=0;i<32;i++){
			if(mColorChkBoxes[i]!=null){
				indices[destKey]=i;
				boxes[destKey]=mColorChkBoxes[i];
				destKey++;
			}
		}

		SpringLayoutHelper.makeSameWidth(layout,boxes,boxes.length);

		SpringLayout.Constraints	constraints;
		Rectangle					bounds;

		constraints=layout.getConstraints(mColorChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(SpringLayoutHelper.VERTBORDERSPRING);

		int		maxWidth;

		components[0]=mColorChkBox;
		components[1]=mColorLabel;
		bounds=SpringLayoutHelper.layoutHorizontally(layout,components,2,true);

		Spring			groupWidth;

		// All boxes share one width, so the first box's width gives the row capacity. indices[0]
		// is read here, so the bundle must hold at least one colour key.
		groupWidth=layout.getConstraints(mColorChkBoxes[indices[0]]).getWidth();
		// Boxes per row is the panel width less 12, divided by the box width plus a 6-pixel gap. A
		// 612-wide panel with 94-wide boxes gives 600/100 = 6.
		maxWidth=(mPanelWidth.getValue()-12)/(6+groupWidth.getValue());

		// Each row's first box is placed at the label's X, three gaps below the previous bounds. A
		// row of one box keeps only that position, because layoutHorizontally is called only for
		// two or more boxes.
		for(int j=0;j<indices.length;j+=maxWidth){
			constraints=layout.getConstraints(mColorChkBoxes[indices[j]]);
			constraints.setX(layout.getConstraints(mColorLabel).getX());
			constraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,3),Spring.constant((int)bounds.getMaxY())));
			int		i;
			for(i=0;i<maxWidth&&(j+i<indices.length);i++){
				boxes[i]=mColorChkBoxes[indices[j+i]];
			}
			if(i>1){
				bounds=SpringLayoutHelper.layoutHorizontally(layout,boxes,i,true);
			}
		}

		return(panel);
	}

	/**
	 * Empty panel used as the notes tab.
	 */
	private JPanel createNotesPanel(){
		return(new JPanel(new SpringLayout()));
	}

	/**
	 * Empty panel used as the usage tab, which init adds only when online.
	 */
	private JPanel createUsagePanel(){
		return(new JPanel(new SpringLayout()));
	}

	/**
	 * Builds the wholesale tab from two titled panels side by side. Purchases holds order number,
	 * price, minimum and batch; sales holds for-sale, a price, minimum and batch.
	 */
	private JPanel createWholesalePanel(){
		SpringLayout	layout=new SpringLayout();
		JPanel			panel=new JPanel(layout);
		ResourceBundle	bundle;

		bundle=ResourceBundle.getBundle("StockStrings",Preferences.getUserLocale());

		Component[]				components=new Component[4];

		SpringLayout			inLayout=new SpringLayout();
		JPanel					inPanel=new JPanel(inLayout);
		Border					etch=BorderFactory.createTitledBorder(bundle.getString("purchases")+" : ");
		inPanel.setBorder(etch);

		JLabel					orderNrLabel=new JLabel(bundle.getString("ordernr")+" :");
		JLabel					purNrLabel=new JLabel(bundle.getString("stockTableCol26")+" :");
		JLabel					batchLabel=new JLabel(bundle.getString("stockTableCol27")+" :");
		JLabel					priceLabel=new JLabel(bundle.getString("stockTableCol28")+" :");

		inPanel.add(orderNrLabel);
		inPanel.add(purNrLabel);
		inPanel.add(batchLabel);
		inPanel.add(priceLabel);

		components[0]=orderNrLabel;
		components[1]=purNrLabel;
		components[2]=batchLabel;
		components[3]=priceLabel;

		SpringLayoutHelper.makeSameWidth(inLayout,components,components.length);

		// Invisible filler check boxes take up the check-box column, so the order-number row lines
		// up with the rows that do have check boxes.
		JCheckBox				leftFillerCheckBox=new JCheckBox("");
		leftFillerCheckBox.setVisible(false);

		JCheckBox				rightFillerCheckBox=new JCheckBox(bundle.getString("forsale"));
		rightFillerCheckBox.setVisible(false);

		inPanel.add(leftFillerCheckBox);
		inPanel.add(rightFillerCheckBox);

		mOrderTF=new JTextField("");
		mOrderTF.setHorizontalAlignment(SwingConstants.CENTER);
		inPanel.add(mOrderTF);

		SpringLayout.Constraints	constraints;
		Rectangle				bounds;
		Spring					springWidth;

		constraints=inLayout.getConstraints(leftFillerCheckBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);

		components[0]=leftFillerCheckBox;
		components[1]=orderNrLabel;
		components[2]=mOrderTF;
		components[3]=rightFillerCheckBox;

		bounds=SpringLayoutHelper.layoutHorizontally(inLayout,components,4,true);

		constraints=inLayout.getConstraints(mOrderTF);
		// Flexible spring with minimum 50, preferred 200 and no maximum. It becomes the right edge
		// of each purchase and sales field before they are tied to the order field.
		springWidth=Spring.constant(50,200,Integer.MAX_VALUE);
		constraints.setConstraint(SpringLayout.EAST,Spring.constant(50,200,Integer.MAX_VALUE));

		// The order field runs from just after its label to one border inside the panel's right
		// edge, and the three purchase fields copy its left and right edges.
		inLayout.putConstraint(SpringLayout.WEST,mOrderTF,SpringLayoutHelper.HORZSPACESPRING,SpringLayout.EAST,orderNrLabel);
		inLayout.putConstraint(SpringLayout.EAST,mOrderTF,SpringLayoutHelper.HORZBORDERSPRINGNEG,SpringLayout.EAST,inPanel);

		mInPriceTF=new NumberTextField(new Double(0.0));
		mInPriceTF.setHorizontalAlignment(SwingConstants.CENTER);
		inPanel.add(mInPriceTF);

		mInMinNTF=new NumberTextField(new Integer(0));
		mInMinNTF.setHorizontalAlignment(SwingConstants.CENTER);
		inPanel.add(mInMinNTF);

		mInBatchNTF=new NumberTextField(new Integer(0));
		mInBatchNTF.setHorizontalAlignment(SwingConstants.CENTER);
		inPanel.add(mInBatchNTF);

		inLayout.getConstraints(mInPriceTF).setConstraint(SpringLayout.EAST,springWidth);
		inLayout.getConstraints(mInMinNTF).setConstraint(SpringLayout.EAST,springWidth);
		inLayout.getConstraints(mInBatchNTF).setConstraint(SpringLayout.EAST,springWidth);

		inLayout.putConstraint(SpringLayout.WEST,mInPriceTF,0,SpringLayout.WEST,mOrderTF);
		inLayout.putConstraint(SpringLayout.EAST,mInPriceTF,0,SpringLayout.EAST,mOrderTF);

		inLayout.putConstraint(SpringLayout.WEST,mInMinNTF,0,SpringLayout.WEST,mOrderTF);
		inLayout.putConstraint(SpringLayout.EAST,mInMinNTF,0,SpringLayout.EAST,mOrderTF);

		inLayout.putConstraint(SpringLayout.WEST,mInBatchNTF,0,SpringLayout.WEST,mOrderTF);
		inLayout.putConstraint(SpringLayout.EAST,mInBatchNTF,0,SpringLayout.EAST,mOrderTF);

		mInPriceChkBox=new JCheckBox("");
		inPanel.add(mInPriceChkBox);

		constraints=inLayout.getConstraints(mInPriceChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		// The price row sits two vertical gaps below the order row; the minimum and batch rows
		// follow one gap apart.
		constraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,2),
									Spring.constant((int)bounds.getMaxY())));

		components[0]=mInPriceChkBox;
		components[1]=priceLabel;
		components[2]=mInPriceTF;
		bounds=SpringLayoutHelper.layoutHorizontally(inLayout,components,3,true);

		mInMinChkBox=new JCheckBox("");
		inPanel.add(mInMinChkBox);

		constraints=inLayout.getConstraints(mInMinChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
									Spring.constant((int)bounds.getMaxY())));

		components[0]=mInMinChkBox;
		components[1]=purNrLabel;
		components[2]=mInMinNTF;
		bounds=SpringLayoutHelper.layoutHorizontally(inLayout,components,3,true);

		mInBatchChkBox=new JCheckBox("");
		inPanel.add(mInBatchChkBox);

		constraints=inLayout.getConstraints(mInBatchChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
									Spring.constant((int)bounds.getMaxY())));

		components[0]=mInBatchChkBox;
		components[1]=batchLabel;
		components[2]=mInBatchNTF;
		bounds=SpringLayoutHelper.layoutHorizontally(inLayout,components,3,true);

		panel.add(inPanel);

		SpringLayout			salesLayout=new SpringLayout();
		JPanel					salesPanel=new JPanel(salesLayout);
		etch=BorderFactory.createTitledBorder(bundle.getString("sales")+" : ");
		salesPanel.setBorder(etch);

		mForSaleChkBox=new JCheckBox(bundle.getString("forsale"));
		salesPanel.add(mForSaleChkBox);

		JLabel					wholesalePriceLabel=new JLabel(bundle.getString("stockTableCol30")+" :");
		JLabel					batchPriceLabel=new JLabel(bundle.getString("stockTableCol31")+" :");
		JLabel					outPriceLabel=new JLabel(bundle.getString("stockTableCol32")+" :");

		salesPanel.add(wholesalePriceLabel);
		salesPanel.add(batchPriceLabel);
		salesPanel.add(outPriceLabel);

		components[0]=wholesalePriceLabel;
		components[1]=batchPriceLabel;
		components[2]=outPriceLabel;
		SpringLayoutHelper.makeSameWidth(salesLayout,components,3);

		// A hidden filler, text field and label give the for-sale row the same layout structure as
		// the purchase panel's order-number row.
		leftFillerCheckBox=new JCheckBox("");
		leftFillerCheckBox.setVisible(false);
		salesPanel.add(leftFillerCheckBox);

		JTextField hiddenTF=new JTextField("");
		hiddenTF.setVisible(false);
		salesPanel.add(hiddenTF);

		JLabel					hiddenLabel=new JLabel(bundle.getString("ordernr")+" :");
		hiddenLabel.setVisible(false);
		salesPanel.add(hiddenLabel);

		constraints=salesLayout.getConstraints(leftFillerCheckBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		components[0]=leftFillerCheckBox;
		components[1]=mForSaleChkBox;
		components[2]=hiddenTF;
		components[3]=hiddenLabel;

		bounds=SpringLayoutHelper.layoutHorizontally(salesLayout,components,4,true);

		mWholesaleNTF=new NumberTextField(new Double(0.0));
		mWholesaleNTF.setHorizontalAlignment(SwingConstants.CENTER);
		salesPanel.add(mWholesaleNTF);

		mOutMinNTF=new NumberTextField(new Integer(0));
		mOutMinNTF.setHorizontalAlignment(SwingConstants.CENTER);
		salesPanel.add(mOutMinNTF);

		mOutBatchNTF=new NumberTextField(new Integer(0));
		mOutBatchNTF.setHorizontalAlignment(SwingConstants.CENTER);
		salesPanel.add(mOutBatchNTF);

		salesLayout.getConstraints(mWholesaleNTF).setConstraint(SpringLayout.EAST,springWidth);
		salesLayout.getConstraints(mOutMinNTF).setConstraint(SpringLayout.EAST,springWidth);
		salesLayout.getConstraints(mOutBatchNTF).setConstraint(SpringLayout.EAST,springWidth);

		// The first sales field starts after outPriceLabel and ends one border inside the panel;
		// the other two copy those edges.
		salesLayout.putConstraint(SpringLayout.WEST,mWholesaleNTF,SpringLayoutHelper.HORZSPACESPRING,SpringLayout.EAST,outPriceLabel);
		salesLayout.putConstraint(SpringLayout.EAST,mWholesaleNTF,SpringLayoutHelper.HORZBORDERSPRINGNEG,SpringLayout.EAST,salesPanel);

		salesLayout.putConstraint(SpringLayout.WEST,mOutMinNTF,0,SpringLayout.WEST,mWholesaleNTF);
		salesLayout.putConstraint(SpringLayout.EAST,mOutMinNTF,0,SpringLayout.EAST,mWholesaleNTF);

		salesLayout.putConstraint(SpringLayout.WEST,mOutBatchNTF,0,SpringLayout.WEST,mWholesaleNTF);
		salesLayout.putConstraint(SpringLayout.EAST,mOutBatchNTF,0,SpringLayout.EAST,mWholesaleNTF);

		mWholeSaleChkBox=new JCheckBox("");
		salesPanel.add(mWholeSaleChkBox);

		constraints=salesLayout.getConstraints(mWholeSaleChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,2),
									Spring.constant((int)bounds.getMaxY())));

		components[0]=mWholeSaleChkBox;
		components[1]=outPriceLabel;
		components[2]=mWholesaleNTF;
		bounds=SpringLayoutHelper.layoutHorizontally(salesLayout,components,3,true);

		mOutMinChkBox=new JCheckBox("");
		salesPanel.add(mOutMinChkBox);

		constraints=salesLayout.getConstraints(mOutMinChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
									Spring.constant((int)bounds.getMaxY())));

		components[0]=mOutMinChkBox;
		components[1]=wholesalePriceLabel;
		components[2]=mOutMinNTF;
		bounds=SpringLayoutHelper.layoutHorizontally(salesLayout,components,3,true);

		mOutBatchChkBox=new JCheckBox("");
		salesPanel.add(mOutBatchChkBox);

		constraints=salesLayout.getConstraints(mOutBatchChkBox);
		constraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		constraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
									Spring.constant((int)bounds.getMaxY())));

		components[0]=mOutBatchChkBox;
		components[1]=batchPriceLabel;
		components[2]=mOutBatchNTF;
		bounds=SpringLayoutHelper.layoutHorizontally(salesLayout,components,3,true);

		panel.add(salesPanel);

		// Both sub-panels get flexible preferred sizes of 250 by 200. They are then tied to the
		// outer panel: purchases at the left border, sales one gap to its right, both sharing the
		// same top and bottom.
		SpringLayout.Constraints	inConstraints=layout.getConstraints(inPanel);
		inConstraints.setConstraint(SpringLayout.EAST,Spring.constant(50,250,Integer.MAX_VALUE));
		inConstraints.setConstraint(SpringLayout.SOUTH,Spring.constant(50,200,Integer.MAX_VALUE));

		SpringLayout.Constraints	outConstraints=layout.getConstraints(salesPanel);
		outConstraints.setConstraint(SpringLayout.EAST,Spring.constant(50,250,Integer.MAX_VALUE));
		outConstraints.setConstraint(SpringLayout.SOUTH,Spring.constant(50,200,Integer.MAX_VALUE));

		layout.putConstraint(SpringLayout.WEST,inPanel,SpringLayoutHelper.HORZBORDERSPRING,SpringLayout.WEST,panel);
		layout.putConstraint(SpringLayout.NORTH,inPanel,SpringLayoutHelper.VERTBORDERSPRING,SpringLayout.NORTH,panel);
		layout.putConstraint(SpringLayout.SOUTH,inPanel,SpringLayoutHelper.VERTBORDERSPRINGNEG,SpringLayout.SOUTH,panel);

		layout.putConstraint(SpringLayout.WEST,salesPanel,SpringLayoutHelper.HORZSPACESPRING,SpringLayout.EAST,inPanel);
		layout.putConstraint(SpringLayout.NORTH,salesPanel,0,SpringLayout.NORTH,inPanel);
		layout.putConstraint(SpringLayout.EAST,salesPanel,SpringLayoutHelper.HORZBORDERSPRINGNEG,SpringLayout.EAST,panel);
		layout.putConstraint(SpringLayout.SOUTH,salesPanel,0,SpringLayout.SOUTH,inPanel);

		// Keep the purchase and sales panels at half the width each
		panel.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				// 3<<1 is 6. Subtracting 6 and 12 and then halving gives each side its share: a
				// 600-wide panel gives (600-6-12)/2 = 291.
				int		width=(panel.getWidth()-(3<<1)-12)/2;

				layout.getConstraints(inPanel).setWidth(Spring.constant(width));
			}
		});

		return(panel);
	}

	/**
	 * All three document callbacks re-check the form the same way.
	 */
	public void changedUpdate(DocumentEvent e){
		verifyContents(e);
	}

	public void insertUpdate(DocumentEvent e){
		verifyContents(e);
	}

	public void removeUpdate(DocumentEvent e){
		verifyContents(e);
	}

	/**
	 * Callback for getSupplierIDList. The ref argument is not used, and the list is read from its
	 * position to its limit, so the buffer is consumed. Without a contacts handler the combo is
	 * left as it was.
	 */
	public void setIDList(int ref,IntBuffer list){
		ContactsHandlerInterface	contactsHandler;
		ContactInterface			contact;

		contactsHandler=mStock.getConnection().getContactsHandler();
		if(contactsHandler!=null){
			// Removes every item except index 0, the empty placeholder, counting down so that
			// removals do not shift the items still to be removed.
			for(int i=mManufacturerCB.getItemCount()-1;i>0;i--){
				mManufacturerCB.removeItemAt(i);
			}

			while(list.position()<list.limit()){
				// IDs with no known contact are skipped.
				contact=contactsHandler.getContact(list.get(),false);
				if(contact!=null){
					mManufacturerCB.addItem(contact);
				}
			}

			// Only the placeholder remains, so the method returns before enabling the combo,
			// leaving it as edit set it.
			if(mManufacturerCB.getItemCount()==1){
				return;
			}

			// Reselects the manufacturer for the current mode: the target's in single mode, the
			// first effect's in multi mode when initFromTarget found them all equal, and the
			// placeholder otherwise.
			if(mTargetEffect!=null){
				if(mTargetEffect.getManufacturer()!=null){
					mManufacturerCB.setSelectedItem(mTargetEffect.getManufacturer());
				}else{
					mManufacturerCB.setSelectedIndex(0);
				}
			}else if(mEffectList!=null&&mManufacturerChkBox.isSelected()){
				if(((StockEffect)mEffectList.get(0)).getManufacturer()!=null){
					mManufacturerCB.setSelectedItem(((StockEffect)mEffectList.get(0)).getManufacturer());
				}else{
					mManufacturerCB.setSelectedIndex(0);
				}
			}else{
				mManufacturerCB.setSelectedIndex(0);
			}

			// The combo is enabled only here, after the list has been reloaded.
			mManufacturerCB.setEnabled(true);
		}
	}

	/**
	 * Enables OK based on the form. In multi mode OK is always enabled. Otherwise the trimmed
	 * article number must be non-empty and, in create mode, absent from mStockMap, and the
	 * untrimmed name must be non-empty, so a single space passes. For example, creating with ' A12
	 * ' is checked as A12, and OK stays off if A12 exists.
	 */
	private void verifyContents(DocumentEvent e){
		if(mEffectList==null){
			if(mArtNoTF.getText().trim().length()==0){
				mBtnOK.setEnabled(false);
				return;
			}else if(mStockMap!=null){
				String		artNo=mArtNoTF.getText().trim();
				if(mStockMap.get(artNo)!=null){
					mBtnOK.setEnabled(false);
					return;
				}
			}
			if(mNameTF.getText().length()==0){
				mBtnOK.setEnabled(false);
				return;
			}
		}

		// Reached in multi mode, or when every single-record check has passed.
		mBtnOK.setEnabled(true);
	}
}
