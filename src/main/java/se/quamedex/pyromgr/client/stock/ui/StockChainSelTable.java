/*
 * Shows stock chains in a single-selection table, kept in ascending order of their average size.
 * Chains arrive through addChain or updateFromFirework; the latter drops chains with a negative
 * key and collects a firework's master chains, skipping ones already listed. Both insert before
 * the first chain with a larger average size. The inner Model reads rows from that list, and
 * getChainAt maps a selected row back to its chain.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;

public class StockChainSelTable extends PMAbstractTable
{
	/**
	 * Column titles from StockStrings; their order must match the cases in Model.getValueAt.
	 */
	private static final String[] COLUMNS;

	static {
		ResourceBundle
				strings = ResourceBundle.getBundle( "StockStrings", Preferences
						.getUserLocale() );
		int i = 0;
		COLUMNS = new String[4];
		COLUMNS[i++] = strings.getString( "chainSelColSize" );
		COLUMNS[i++] = strings.getString( "chainSelColEffectCount" );
		COLUMNS[i++] = strings.getString( "chainSelColDelay" );
		COLUMNS[i++] = strings.getString( "chainSelColEffects" );
	}

	private ArrayList	mChains;

	public StockChainSelTable()
	{
		// The model is set before mChains exists, which is why Model.getRowCount checks for null.
		setModel( new Model() );
		TableColumnModel tcm = getColumnModel();
		TableColumn tc;
		FontMetrics fm = getFontMetrics( getFont() );
		int i, w;

		// "(Ca)storlek"

		tc = tcm.getColumn(0);
		// The first two columns are fixed at whichever is wider, the title or a sample value, each
		// padded with one character on both sides; column 0 fits a range like 400 - 400 and column
		// 1 a five-digit count.
		w = fm.stringWidth("Z" + COLUMNS[0] + "Z");
		i = fm.stringWidth("Z400 - 400Z");
		tc.setPreferredWidth( i > w ? i : w );
		tc.setMinWidth( tc.getPreferredWidth() );
		tc.setMaxWidth( tc.getPreferredWidth() );

		tc = tcm.getColumn(1);
		w = fm.stringWidth("Z" + COLUMNS[1] + "Z");
		i = fm.stringWidth("99999");
		tc.setPreferredWidth( i > w ? i : w  );
		tc.setMinWidth( tc.getPreferredWidth() );
		tc.setMaxWidth( tc.getPreferredWidth() );

		tc = tcm.getColumn(2);
		tc.setPreferredWidth( 150 );
		tc.setMaxWidth( 3 * tc.getPreferredWidth() );
		
		tc = tcm.getColumn(3);
		tc.setPreferredWidth(200);

		// The viewport asks for the summed preferred widths, the two fixed columns plus 150 and
		// 200, by 200 pixels high.
		int wTable = 0, count = tcm.getColumnCount();
		for ( i = 0; i < count; i++)
			wTable += tcm.getColumn(i).getPreferredWidth();
		setPreferredScrollableViewportSize(
      new Dimension( wTable, 200 ) );
    setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		mChains = new ArrayList( 100 );
	}

	/**
	 * Chains of equal size keep their arrival order, since the new chain goes before the first
	 * strictly larger one; no duplicate check is made here.
	 */
	public void addChain( StockChain pChain )
	{
		// Lägg in kedjan på rätt plats
		int lSize = pChain.getAvgSize();
		int lMaxInd = mChains.size();
		for ( int ti = 0; ti < lMaxInd; ti++ )
		{
			if ( ( ( StockChain ) mChains.get( ti ) ).getAvgSize() > lSize )
			{
				mChains.add( ti, pChain );
				return;
			}
		}
		mChains.add( pChain );
	}

	public int getCellAlignment( int row, int column )
	{
		if ( column <= 1 ) return SwingConstants.CENTER;
		return super.getCellAlignment( row, column );
	}

	public StockChain getChainAt( int row )
	{
		return ( StockChain ) mChains.get( row );
	}

	public String getToolTipText( int row, int column )
	{
		return ( String ) getValueAt( row, column );
	}

	public boolean isConfigurable()
	{
		return false;
	}

	// **** Uppdatera tabellen efter nya kedjor i tyget
	public void updateFromFirework( FireworkInterface fw )
	{
		// Ta bort alla kedjor som inte har ett serienyckelvärde
		for ( int i = mChains.size() - 1; i >= 0; i-- )
			if ( ( ( StockChain ) mChains.get( i ) ).getKey() < 0 )
				mChains.remove( i );
		// Hitta alla kedjor
		int count = fw.getNumIgnitions();
		FireworkIgnition fi;
		for ( int i = 0; i < count; i++ )
		{
			fi = fw.getIgnitionAtIndex( i );
			if ( !( fi instanceof FireworkChainedIgnition ) ) continue;
			FireworkChainedIgnition ki = ( FireworkChainedIgnition ) fi;
			// Om denna kedja har en master: Lägg till i listan.
			if ( ki.isMaster() )
			{
				// Create a StockChain and add it if it isn't already there
				StockChain sc = new StockChain( ki );
				sc.setNotes( ki.getNote() );
				int size = sc.getAvgSize();
				// Hitta plats i listan och kontrollera om den redan finns
				int j, s = mChains.size();
				// One pass finds the insertion point and detects duplicates: an entry of the same
				// average size whose master chainEquals this ignition ends the scan without
				// adding. Only entries before the first larger one are tested, which is where an
				// equal-sized chain sits in the sorted list. If neither case occurs, j reaches s
				// and the chain is appended.
				for ( j = 0; j < s; j++ )
				{
					int mj = ( ( StockChain ) mChains.get( j ) ).getAvgSize();
					if ( mj > sc.getAvgSize() )
					{
						mChains.add( j, sc );
						break;
					}
					if ( mj == size
							&& ( ( StockChain ) mChains.get( j ) ).getMaster()
									.chainEquals( ki ) ) break;
				}
				if ( j == s ) mChains.add( sc );
			}
		}
		refresh();
		// Selects the first row after each update when the list is not empty.
		if ( mChains.size() > 0 ) setRowSelectionInterval( 0, 0 );
	}

	class Model extends AbstractTableModel
	{
		public Model()
		{
		}

		public int getRowCount()
		{
			// Returns 0 while mChains is still null during construction.
			return mChains != null ? mChains.size() : 0;
		}

		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		public String getColumnName( int column )
		{
			return COLUMNS[column];
		}

		public Object getValueAt( int rowIndex, int columnIndex )
		{
			StockChain c = ( StockChain ) mChains.get( rowIndex );
			switch ( columnIndex )
			{
				case 0:
					return c.getSizes();
				case 1:
					return c.getCountStr();
				case 2:
					return c.getDelayStr();
				case 3:
					return c.getEffects();
			}
			// Returned for any column outside 0 to 3.
			return "ERR!";
		}
	}
}
