/**
 * Consumes and clears Item.m_curdoc, hides and disables the tree buttons, and shows a
 * FrameDownload for that name.
 */
class UploadFileThread extends Thread
{
    TreeControl m_tree;

    public UploadFileThread(TreeControl tr)
    {
        m_tree = tr;
    }


    public void run()
    {
        NifUtil.netscapeEnablePriviledge();

        String docName = Item.m_curdoc;
        Item.m_curdoc = "";

        FrameDownload file = new FrameDownload(docName, 1, m_tree);

        m_tree.disableButtons();
        m_tree.hideButtons();

        file.setVisible(true);
    }


}
