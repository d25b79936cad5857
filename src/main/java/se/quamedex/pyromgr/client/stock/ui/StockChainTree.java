/*
 * Shows one chain as a tree: the root node holds a constant label, and under it comes one node per
 * ignition along the master's first-child path, each labelled with its delay in seconds and its
 * effect. Any further children of an ignition, at index 1 and up, are followed along their own
 * first-child paths and become child nodes of that ignition's node. One root node is shared by the
 * tree and its model; showChain replaces its children and then reloads the model.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.text.NumberFormat;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.ui.StringConstants;

/**
 * <p>Title: StockChainTree</p>
 * <p>Description: A JTree to view selected chain</p>
 *
 */
public class StockChainTree extends JTree
{
  /**
   * Reset in the static block to print exactly two decimals, so 1500 ms becomes 1.50 in a locale
   * with a dot separator.
   */
  private final static NumberFormat sDelayFormatter =
                  NumberFormat.getIntegerInstance();

 private ChainNode mMasterNode = null;
 static
  {
    sDelayFormatter.setMinimumIntegerDigits(1);
    sDelayFormatter.setMaximumFractionDigits(2);
    sDelayFormatter.setMinimumFractionDigits(2);
  }

  public StockChainTree()
  {
    super();
    mMasterNode = new ChainNode();
    Model model = new Model(mMasterNode);
    setModel(model);
  }

  public void refresh()
  {
    Model model = (Model)getModel();
    model.reload();
  }

  public void showChain(StockChain stockChain)
  {
    if (stockChain == null || stockChain.getMaster() == null)
    {
      return;
    }

    FireworkChainedIgnition firework = stockChain.getMaster();
    // Only a master ignition may start the tree; anything else is rejected with an exception.
    if (!firework.isMaster())
    {
      throw new IllegalArgumentException("Non master ignition was passed " +
          "to StockChainSelTree.showChain()!");
    }

    // The old chain is cleared first, otherwise the new ignitions would be appended after it.
    mMasterNode.removeAllChildren();
    mMasterNode.setUserObject(StringConstants.UNNAMEDLC);

    do
    {
      mMasterNode.add(getNodeFromIgnition(firework)); // get next ignition
      // Only child 0 continues the main line; the loop ends at the first ignition without
      // children.
      firework = (firework.getNumChildren() > 0 ? firework.getChild(0) : null);
    } while (firework != null);
    refresh();
  }

  private ChainNode getNodeFromIgnition(FireworkChainedIgnition ign)
  {
    return new ChainNode(ign);
  }

  /**
   * <p>Title: StockChainTree.Model</p>
   * <p>Description: Model for the tree mimiking a stock chain tree</p>
   *
   */
  protected class Model extends DefaultTreeModel
  {
    protected Model(ChainNode root)
    {
      // Passing true makes the model use allowsChildren, so a node that disallows children is
      // drawn as a leaf.
      super(root, true);
    }
    public boolean asksAllowsChildren() { return true; }
    public Object getRoot() { return mMasterNode; }
  }

  /**
   * <p>Title: StockChainTree.ChainNode</p>
   * <p>Description: A node in the tree</p>
   *
   */
  protected class ChainNode extends DefaultMutableTreeNode
  {
    FireworkChainedIgnition mIgnition;
    protected ChainNode() {};

    protected ChainNode(FireworkChainedIgnition ignition)
    {
      mIgnition = ignition;
      // The master shows its chain delay and every other ignition its own delay, both converted
      // from milliseconds to seconds.
      double delayInS = (!ignition.isMaster() ?
                           ((double)ignition.getDelay()) / 1000 :
                           ((double)ignition.getChainDelay()) / 1000);
      String str = sDelayFormatter.format(delayInS) + " ";
      if (ignition.getEffect() != null)
      {
        str += ignition.getEffect().getSizeStr() + " "
            + ignition.getEffect().getArtNo() + " "
            + ignition.getEffect().getName();
      }
      setUserObject(str);
      // A node is drawn as a leaf unless the ignition has more than one child, because child 0 is
      // shown at the parent's level.
      setAllowsChildren(ignition.getNumChildren() > 1);
      // Branches start at index 1; each is walked down its first-child path and flattened into
      // nodes under this one.
      for (int f=1; f<mIgnition.getNumChildren(); f++)
      {
        FireworkChainedIgnition branch = mIgnition.getChild(f);
        while (branch != null)
        {
          add(getNodeFromIgnition(branch));
          branch = (branch.getNumChildren() > 0 ? branch.getChild(0) : null);
        }
      }
    }
  }
}
