/**
 * Counts pending instances in a static counter; run resets the tree's buttons and progress display
 * only when it is the sole pending instance, then decrements the counter.
 */
class ResizeTreeControl extends Thread
{
    TreeControl m_tree;
    static int count = 0;

    public ResizeTreeControl(TreeControl tr)
    {
        m_tree = tr;
        synchronized (ResizeTreeControl.class) { count++; }
    }

    public void run()
    {
        if(count == 1)
        {
            m_tree.disableButtons();
            m_tree.hideButtons();
            m_tree.hidePercentage();
            m_tree.enableSelectiveButtons();
        }

        synchronized (ResizeTreeControl.class) { count--; }
    }
}
