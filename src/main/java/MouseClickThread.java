/**
 * Runs a tree click handler on its own thread, disabling the button bar from construction until
 * the handler returns.
 */
class MouseClickThread extends Thread {
  TreeControl m_tree;
  Item m_item;
  int m_x,m_y;

  public MouseClickThread(TreeControl tree,Item item,int x,int y) {
    m_tree = tree;
    m_item = item;
    m_x = x;
    m_y = y;
    NifAppView.m_button.m_enabled = false;
  }
  
  public void run() {
    m_tree.mouseClickHandler(m_item,m_x,m_y);
    NifAppView.m_button.m_enabled = true;
  }
}
