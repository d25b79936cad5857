/*
 * Shows a firework's equipment as a Swing tree and tells an equipment tab which part the user has
 * selected. The tree has three fixed nodes (the firing panel, all pods grouped by type, all racks
 * grouped by category), followed by one node per position that holds that position's pods and
 * racks. Nodes do not store children in the usual way: each overrides getChildCount and getChildAt
 * and builds fresh child nodes from the firework whenever asked. Grouping and sorting happen in
 * the constructors of the group nodes. valueChanged maps the selected node to one of the tab
 * panel's show calls, and refresh reloads the model while keeping expanded branches open.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;

/**
 * Acts as its own selection listener, so every selection change in this tree is routed through
 * valueChanged.
 */
public class FireworkViewEquipmentTree extends JTree
	implements TreeSelectionListener
{
	public FireworkViewEquipmentTree(FireworkInterface aFirework, FireworkViewEquipTab aTabPanel)
	{
		mFirework = aFirework;
		// Model's constructor and getRoot both read mRootNode, so it must be assigned before the
		// Model is created below.
		mRootNode = new RootNode();
		mTabPanel = aTabPanel;

		ClassLoader loader = getClass().getClassLoader();
		mPanelIcon = new ImageIcon(loader.getResource("se/quamedex/pyromgr/client/rsrc/panel.gif"));
		mPodIcon = new ImageIcon(loader.getResource("se/quamedex/pyromgr/client/rsrc/pod.gif"));
		mRackIcon = new ImageIcon(loader.getResource("se/quamedex/pyromgr/client/rsrc/rack.gif"));
		
		Model m = new Model();
		setModel(m);
		addTreeSelectionListener(this);
	}

	public void refresh()
	{
		// Captures the expanded paths before reload, because reload collapses the tree. JTree
		// returns null here when the root itself is not expanded, which the null check below
		// handles.
		Enumeration expandedNodes = this.getExpandedDescendants(new TreePath(mRootNode));
		Model m = (Model)getModel();
		
		// Fires a structure change from the root. The tree then asks RootNode for its children
		// again, which rebuilds every group from the firework's current positions, pods and racks.
		m.reload();
		
		if (expandedNodes != null && expandedNodes.hasMoreElements())
		{
			do
			{
				TreePath tp = (TreePath)expandedNodes.nextElement();
				if (tp != null)
				{
					this.expandPath(tp);
				}
			}
			while (expandedNodes.hasMoreElements());
		}
	}
	
	/**
	 * Each node class maps to one show call. Where a node has no position, type or item, null is
	 * passed, and -1 is passed where it has no category. PanelsNode, PosNode and the root are not
	 * matched, so selecting them leaves the tab panel unchanged.
	 */
	public void valueChanged(TreeSelectionEvent aEvent)
	{
		TreePath tp = aEvent.getPath();
		if (tp != null)
		{
			// The cast holds because every node this model produces is a Node subclass.
			Node n = (Node)tp.getLastPathComponent();
			
			if (n instanceof PanelNode)
			{
				mTabPanel.showPanelPanel();
			}
			else if (n instanceof AllPodsNode)
			{
				mTabPanel.showPodsPanel(null, null, null);
			}
			else if (n instanceof AllRacksNode)
			{
				mTabPanel.showRacksPanel(null, -1, null);
			}
			else if (n instanceof PodsNode)
			{
				mTabPanel.showPodsPanel(n.getPosition(), null, null);
			}
			else if (n instanceof PodTypeNode)
			{
				// A PodTypeNode is built with a null pod, so getPod passes null here. Under the
				// all-pods branch its position is null as well.
				mTabPanel.showPodsPanel(n.getPosition(), ((PodTypeNode)n).getType(), n.getPod());
			}
			else if (n instanceof PodNode)
			{
				mTabPanel.showPodsPanel(n.getPosition(), null, n.getPod());
			}
			else if (n instanceof RacksNode)
			{
				mTabPanel.showRacksPanel(n.getPosition(), -1, null);
			}
			else if (n instanceof RackTypeNode)
			{
				mTabPanel.showRacksPanel(n.getPosition(), ((RackTypeNode)n).getCategory(), n.getRack());
			}
			else if (n instanceof RackNode)
			{
				// A RackNode stores no category, so the category is read from its rack's type.
				mTabPanel.showRacksPanel(n.getPosition(), n.getRack().getType().getCategory(), n.getRack());
			}
		}
	}
	
	/**
	 * Because asksAllowsChildren is true, DefaultTreeModel.isLeaf decides from each node's
	 * getAllowsChildren, not from its child count or isLeaf override.
	 */
	public class Model extends DefaultTreeModel
	{
		public Model()
		{
			super(mRootNode, true);
		}
		
		public boolean asksAllowsChildren()
		{
			return true;
		}
		
		/**
		 * Returns the field directly, so the shown root is always this tree's RootNode, whatever
		 * root the superclass holds.
		 */
		public Object getRoot()
		{
			return mRootNode;
		}
	}
	 
	/**
	 * Base for every node in the tree. It carries the position, pod and rack the node stands for,
	 * with unused ones left null. The display text is whatever is passed to setUserObject, since
	 * DefaultMutableTreeNode.toString returns the user object's text.
	 */
	abstract protected class Node extends DefaultMutableTreeNode
	{
		protected Node(FireworkPosition aPos, FireworkPod aPod, FireworkRack aRack)
		{
			mPosition = aPos;
			mPod = aPod;
			mRack = aRack;
		}

		protected FireworkPod getPod()
		{
			return mPod;
		}

		protected FireworkPosition getPosition()
		{
			return mPosition;
		}

		protected FireworkRack getRack()
		{
			return mRack;
		}
		
		protected FireworkPosition mPosition;
		protected FireworkPod mPod;
		protected FireworkRack mRack;
	}

	/**
	 * Collects the pods of every position and splits them into one PodTypeNode per distinct
	 * PodType, comparing types by identity. For example, pods A (type X), B (Y) and C (X) give t =
	 * X from index 0. The backward scan removes C and then A, giving [C, A]. Then [B] forms the Y
	 * group. Groups appear in order of first occurrence.
	 */
	protected class AllPodsNode extends Node
	{
		protected AllPodsNode()
		{
			super(null, null, null);
			
			setUserObject(ALLPODSTITLE);
			
			int numPods = mFirework.getNumPods();
			int numPos = mFirework.getNumPositions();
			
			// first, move all the pods to a new list, then organize them into groups by type
			ArrayList allPods = new ArrayList(numPods);
			FireworkPosition pos[] = mFirework.getPositions();
			for (int i = 0; i < numPos; ++i)
			{
				FireworkPod pods[] = pos[i].getPods();
				if (pods != null)
				{
					for (int j = 0; j < pods.length; ++j)
					{
						allPods.add(pods[j]);
					}
				}
			}
			
			// With no pods, mPodTypes stays null, and getChildCount and getChildAt treat the node
			// as empty.
			if (numPods > 0)
			{
				mPodTypes = new ArrayList(3);
			}

			while (allPods.size() > 0)
			{
				PodType t = ((FireworkPod)allPods.get(0)).getType();
				ArrayList list = new ArrayList(allPods.size());
				// Scanning from the end lets remove(i) shrink the list without shifting the
				// indexes still to be visited.
				for (int i = allPods.size() - 1; i >= 0; --i)
				{
					FireworkPod fp = (FireworkPod)allPods.get(i);
					if (fp.getType() == t)
					{
						list.add(allPods.remove(i));
					}
				}
				// The position is null because this group spans all positions.
				mPodTypes.add(new PodTypeNode(null, t, list));
			}
		}
		
		/**
		 * Searches the children linearly for the group whose type is the same object as aType, and
		 * returns null if none matches.
		 */
		public PodTypeNode getTypeNode(PodType aType)
		{
			for (int i = 0; i < getChildCount(); ++i)
			{
				PodTypeNode ptn = (PodTypeNode)getChildAt(i);
				if (ptn != null)
				{
					if (ptn.getType() == aType)
					{
						return ptn;
					}
				}
			}
			return null;
		}
		
		public TreeNode getChildAt(int aIndex)
		{
			if (mPodTypes != null && aIndex < mPodTypes.size())
			{
				return (TreeNode)mPodTypes.get(aIndex);
			}
			else
			{
				return null;
			}
		}
		
		public int getChildCount()
		{
			return mPodTypes != null ? mPodTypes.size() : 0;
		}
		
		protected ArrayList mPodTypes;
	}
	
	
	/**
	 * Works like AllPodsNode but groups racks by the int category of their type, not by the type
	 * itself. The first rack's type t only supplies the category and its name to the group.
	 */
	protected class AllRacksNode extends Node
	{
		protected AllRacksNode()
		{
			super(null, null, null);
			
			setUserObject(ALLRACKSTITLE);

			int numRacks = mFirework.getNumRacks();
			int numPos = mFirework.getNumPositions();
			
			// first, move all the racks to a new list, then organize them into groups by category
			ArrayList allRacks = new ArrayList(numRacks);
			FireworkPosition pos[] = mFirework.getPositions();
			for (int i = 0; i < numPos; ++i)
			{
				FireworkRack racks[] = pos[i].getRacks();
				if (racks != null)
				{
					for (int j = 0; j < racks.length; ++j)
					{
						allRacks.add(racks[j]);
					}
				}
			}
			
			if (numRacks > 0)
			{
				mRackTypes = new ArrayList(5);
			}

			while (allRacks.size() > 0)
			{
				RackType t = ((FireworkRack)allRacks.get(0)).getType();
				ArrayList list = new ArrayList(allRacks.size());
				for (int i = allRacks.size() - 1; i >= 0; --i)
				{
					FireworkRack fp = (FireworkRack)allRacks.get(i);
					if (fp.getType().getCategory() == t.getCategory())
					{
						list.add(allRacks.remove(i));
					}
				}
				mRackTypes.add(new RackTypeNode(null, t, list));
			}
		}

		public PodTypeNode getTypeNode(PodType aType)
		{
			for (int i = 0; i < getChildCount(); ++i)
			{
				PodTypeNode ptn = (PodTypeNode)getChildAt(i);
				if (ptn != null)
				{
					if (ptn.getType() == aType)
					{
						return ptn;
					}
				}
			}
			return null;
		}
		
		public TreeNode getChildAt(int aIndex)
		{
			if (mRackTypes != null && aIndex < mRackTypes.size())
			{
				return (TreeNode)mRackTypes.get(aIndex);
			}
			else
			{
				return null;
			}
		}
		
		public int getChildCount()
		{
			return mRackTypes != null ? mRackTypes.size() : 0;
		}
		
		protected ArrayList mRackTypes;
	}

	
	/**
	 * Leaf whose label is the firing panel type's name, or "none" when no panel type is set.
	 */
	protected class PanelNode extends Node
	{
		protected PanelNode()
		{
			super(null, null, null);

			String panelName = "none";
			if (mFirework.getFiringPanelType() != null)
			{
				panelName = mFirework.getFiringPanelType().getName();
			}
			
			setUserObject(panelName);
		}
		
		public int getChildCount() 
		{
			return 0;
		}

		public boolean isLeaf() 
		{
			return true;
		}
	}
	
	
	/**
	 * Always reports one child and returns a new PanelNode for any index.
	 */
	protected class PanelsNode extends Node
	{
		protected PanelsNode()
		{
			super(null, null, null);
			
			setUserObject(PANELTITLE);
		}
		
		public int getChildCount() 
		{
			return 1;
		}
		
		public TreeNode getChildAt(int aIndex) 
		{
			return new PanelNode();
		}
	}
	
	protected class PodNode extends Node
	{
		protected PodNode(FireworkPosition aPos, FireworkPod aPod)
		{
			super(aPos, aPod, null);
			// Connected outlets are total minus available. For example, 8 outlets with 5 available
			// gives 3, and the label ends with "3/8", after the channel string and the
			// first-to-last outlet range.
			int numConnected = aPod.getNumOutlets() - aPod.getNumAvailableOutlets(); 
			setUserObject(new StringBuffer().append(aPod.getChanStr()).append(" ").append(aPod.getOutlet(0)).append("-").append(aPod.getOutlet(aPod.getNumOutlets() - 1)).append(" ").append(numConnected).append("/").append(aPod.getNumOutlets()).toString());
		}

		public int getChildCount() 
		{
			return 0;
		}

		public boolean isLeaf() 
		{
			return true;
		}
	}
	

	/**
	 * Same grouping as AllPodsNode, limited to one position. Each PodTypeNode therefore keeps
	 * aPos, and the PodNodes it makes carry that position.
	 */
	protected class PodsNode extends Node
	{
		protected PodsNode(FireworkPosition aPos)
		{
			super(aPos, null, null);

			setUserObject(PODSTITLE);
			
			int numPods = aPos.getNumPods();
			
			// first, move all the pods to a new list, then organize them into groups by type
			ArrayList allPods = new ArrayList(numPods);
			FireworkPod pods[] = aPos.getPods();
			if (pods != null)
			{
				for (int i = 0; i < pods.length; ++i)
				{
					allPods.add(pods[i]);
				}
			}
			
			if (numPods > 0)
			{
				mPodTypes = new ArrayList(3);
			}
			
			while (allPods.size() > 0)
			{
				PodType t = ((FireworkPod)allPods.get(0)).getType();
				ArrayList list = new ArrayList(allPods.size());
				for (int i = allPods.size() - 1; i >= 0; --i)
				{
					FireworkPod fp = (FireworkPod)allPods.get(i);
					if (fp.getType() == t)
					{
						list.add(allPods.remove(i));
					}
				}
				mPodTypes.add(new PodTypeNode(aPos, t, list));
			}
		}

		public TreeNode getChildAt(int aIndex)
		{
			if (mPodTypes != null && aIndex < mPodTypes.size())
			{
				return (TreeNode)mPodTypes.get(aIndex);
			}
			else
			{
				return null;
			}
		}
		
		public int getChildCount()
		{
			return mPodTypes != null ? mPodTypes.size() : 0;
		}
		
		protected ArrayList mPodTypes;
	}

	
	/**
	 * Selection-sorts the given list in place by channel, then by position abbreviation, so
	 * children come out in that order. Trace: [ch3, ch1@B, ch1@A] at i = 0 finds ch1@B (lower
	 * channel), then ch1@A (same channel, "A" < "B"). It swaps index 2 with index 0, giving
	 * [ch1@A, ch1@B, ch3]. At i = 1 there is no swap.
	 */
	protected class PodTypeNode extends Node
	{
		protected PodTypeNode(FireworkPosition aPos, PodType aType, List aList)
		{
			super(aPos, null, null);

			setUserObject(aType.getName());
			mPodList = aList;
			mPodType = aType;
			
			// sort the list
			int c = aList.size();
			
			for (int i = 0; i < c - 1; ++i)
			{
				int min = i;
				FireworkPod s1 = (FireworkPod)aList.get(i);
				for (int j = i + 1; j < c; ++j)
				{
					FireworkPod s2 = (FireworkPod)aList.get(j);
					
					if (s2.getChan() < s1.getChan() ||
						(s2.getChan() == s1.getChan() && s2.getPosition().getAbbrevation().compareTo(s1.getPosition().getAbbrevation()) < 0))
					{
						min = j;
						s1 = s2;
					}
				}
				
				if (min != i)
				{
					aList.set(min, aList.get(i));
					aList.set(i, s1);
				}
			}
		}
		
		public PodType getType()
		{
			return mPodType;
		}
		
		public TreeNode getChildAt(int aIndex)
		{
			if (mPodList != null && aIndex < mPodList.size())
			{
				FireworkPod fp = (FireworkPod)mPodList.get(aIndex);
				// A new PodNode is built on every call, so the same child index yields a different
				// object each time.
				return new PodNode(getPosition(), fp);
			}
			else
			{
				return null;
			}
		}
		
		public int getChildCount()
		{
			return mPodList != null ? mPodList.size() : 0;
		}
		
		private List mPodList;
		private PodType mPodType;
	}

	
	/**
	 * Leaf labelled with the rack ID, its size, ignitions/mortars and type name. For example, min
	 * 50 and max 75 with 2 of 6 mortars used gives "<id> 50-75 2/6 <name>". With equal min and
	 * max, only one size is shown.
	 */
	protected class RackNode extends Node
	{
		protected RackNode(FireworkPosition aPos, FireworkRack aRack)
		{
			super(aPos, null, aRack);
			String sizeString = String.valueOf("");
			sizeString = new StringBuffer().append(aRack.getIDStr()).append(" ").append(aRack.getType().getMinSize()).toString();
			if (aRack.getType().getMaxSize() != aRack.getType().getMinSize())
			{
				sizeString = new StringBuffer().append(sizeString).append("-").append(aRack.getType().getMaxSize()).toString();
			}
			sizeString = new StringBuffer().append(sizeString).append(" ").append(aRack.getNumIgnitions()).append("/").append(aRack.getType().getNumMortars()).append(" ").append(aRack.getType().getName()).toString();
			setUserObject(sizeString);
		}

		public int getChildCount() 
		{
			return 0;
		}

		public boolean isLeaf() 
		{
			return true;
		}
	}
	

	/**
	 * Same category grouping as AllRacksNode but for one position, so the groups and their
	 * RackNodes keep aPos.
	 */
	protected class RacksNode extends Node
	{
		protected RacksNode(FireworkPosition aPos)
		{
			super(aPos, null, null);

			setUserObject(RACKSTITLE);
			
			int numRacks = aPos.getNumRacks();
			
			// first, move all the racks to a new list, then organize them into groups by category
			ArrayList allRacks = new ArrayList(numRacks);
			FireworkRack racks[] = aPos.getRacks();
			if (racks != null)
			{
				for (int i = 0; i < racks.length; ++i)
				{
					allRacks.add(racks[i]);
				}
			}

			if (numRacks > 0)
			{
				mRackTypes = new ArrayList(5);
			}
			
			while (allRacks.size() > 0)
			{
				RackType t = ((FireworkRack)allRacks.get(0)).getType();
				int cat = t.getCategory();
				ArrayList list = new ArrayList(allRacks.size());
				for (int i = allRacks.size() - 1; i >= 0; --i)
				{
					FireworkRack fp = (FireworkRack)allRacks.get(i);
					if (fp.getType().getCategory() == cat)
					{
						list.add(allRacks.remove(i));
					}
				}
				mRackTypes.add(new RackTypeNode(aPos, t, list));
			}
		}

		public TreeNode getChildAt(int aIndex)
		{
			if (mRackTypes != null && aIndex < mRackTypes.size())
			{
				return (TreeNode)mRackTypes.get(aIndex);
			}
			else
			{
				return null;
			}
		}
		
		public int getChildCount()
		{
			return mRackTypes != null ? mRackTypes.size() : 0;
		}
		
		private ArrayList mRackTypes;
	}

	
	/**
	 * Labelled with the category name of the type passed in. The list is selection-sorted in place
	 * by rack ID, then by position abbreviation, using the same steps as PodTypeNode.
	 */
	protected class RackTypeNode extends Node
	{
		protected RackTypeNode(FireworkPosition aPos, RackType aType, List aList)
		{
			super(aPos, null, null);

			setUserObject(aType.getCategoryName());
			mRackList = aList;
			mCategory = aType.getCategory();
			
			// sort the list
			int c = aList.size();
			
			for (int i = 0; i < c - 1; ++i)
			{
				int min = i;
				FireworkRack s1 = (FireworkRack)aList.get(i);
				for (int j = i + 1; j < c; ++j)
				{
					FireworkRack s2 = (FireworkRack)aList.get(j);
					
					if (s2.getID() < s1.getID() ||
						(s2.getID() == s1.getID() && s2.getPosition().getAbbrevation().compareTo(s1.getPosition().getAbbrevation()) < 0))
					{
						min = j;
						s1 = s2;
					}
				}
				
				if (min != i)
				{
					aList.set(min, aList.get(i));
					aList.set(i, s1);
				}
			}
		}
		
		public int getCategory()
		{
			return mCategory;
		}
		
		public TreeNode getChildAt(int aIndex)
		{
			if (mRackList != null && aIndex < mRackList.size())
			{
				FireworkRack fp = (FireworkRack)mRackList.get(aIndex);
				// Like PodTypeNode, this creates a new leaf on each call. The position is null
				// under the all-racks branch.
				return new RackNode(getPosition(), fp);
			}
			else
			{
				return null;
			}
		}
		
		public int getChildCount()
		{
			return mRackList != null ? mRackList.size() : 0;
		}
		
		private List mRackList;
		private int mCategory;
	}

	
	/**
	 * Has up to two children: a pods group, when the position has pods, and a racks group, when it
	 * has racks.
	 */
	protected class PosNode extends Node
	{
		protected PosNode(FireworkPosition aPos)
		{
			super(aPos, null, null);

			setUserObject(aPos.getName());
		}

		public TreeNode getChildAt(int aIndex)
		{
			// Index 0 is the pods group only when pods exist. For example, with 0 pods and 2
			// racks, getChildCount is 1 and index 0 returns a RacksNode.
			if (aIndex == 0)
			{
				if (mPosition.getNumPods() > 0)
				{
					return new PodsNode(mPosition);
				}
				else
				{
					return new RacksNode(mPosition);
				}
			}
			else
			{
				// this depends on the first rule
				return new RacksNode(mPosition);
			}
		}

		public int getChildCount()
		{
			int cnt = 0;
			if (mPosition.getNumPods() > 0)
			{
				++cnt;
			}
			if (mPosition.getNumRacks() > 0)
			{
				++cnt;
			}
			return cnt;
		}
	}
	

	/**
	 * Fixed children come first: index 0 is the panels group, 1 all pods and 2 all racks, followed
	 * by positions. For example, with 2 positions the count is 5 and index 4 maps to pos[1]. Every
	 * getChildAt call constructs the node again, so AllPodsNode and AllRacksNode regroup the whole
	 * firework each time.
	 */
	protected class RootNode extends Node
	{
		protected RootNode()
		{
			super(null, null, null);
		}

		public int getChildCount() 
		{
			return 3 + mFirework.getNumPositions();
		}
		
		public TreeNode getChildAt(int aIndex)
		{
			if (aIndex == 0)
			{
				return new PanelsNode();
			}
			else if (aIndex == 1)
			{
				return new AllPodsNode();
			}
			else if (aIndex == 2)
			{
				return new AllRacksNode();
			}
			else
			{
				FireworkPosition pos[] = mFirework.getPositions();
				return new PosNode(pos[aIndex - 3]);
			}
		}
	}
	
	
	/**
	 * Source of all positions, pods, racks and the panel type the nodes read.
	 */
	protected FireworkInterface mFirework;
	/**
	 * Receives the show calls made from valueChanged.
	 */
	protected FireworkViewEquipTab mTabPanel;
	protected RootNode mRootNode;
	protected ImageIcon mPanelIcon;
	protected ImageIcon mPodIcon;
	protected ImageIcon mRackIcon;
	
	protected static final String PANELTITLE;
	protected static final String ALLPODSTITLE;
	protected static final String PODSTITLE;
	protected static final String ALLRACKSTITLE;
	protected static final String RACKSTITLE;
	
	/**
	 * Loads the titles once, when the class is initialised, using the user's locale. A missing
	 * bundle or key throws MissingResourceException here, and the class then fails to initialise.
	 */
	static
	{
		ResourceBundle rsrc = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		PANELTITLE = rsrc.getString("equipTabPanelTitle");
		ALLPODSTITLE = rsrc.getString("equipTabAllPodsTitle");
		PODSTITLE = rsrc.getString("equipTabPodsTitle");
		ALLRACKSTITLE = rsrc.getString("equipTabAllRacksTitle");
		RACKSTITLE = rsrc.getString("equipTabRacksTitle");
	}
}
