/**
 * Renames a folder on the server from a background thread. An invalid or already used name shows
 * an alert, resets the status to done and re-enables the buttons. Otherwise NIDIO_DirectoryRename
 * runs between syncBegin and syncEnd; a result of 1 updates the tree through dirRenamed, and any
 * other value shows a failure alert. The buttons are re-enabled on every path.
 */
class RenameFolderThread extends Thread
{
    TreeControl m_tree;
    String      m_name1, m_name2;

    public RenameFolderThread(TreeControl tr, String name1, String name2)
    {
        m_tree = tr;
        m_name1 = name1;
        m_name2 = name2;
    }


    public void run()
    {
        NifUtil.netscapeEnablePriviledge();

        if(!m_tree.checkNewNameOK(m_name1))
            { // Name Invalid
            MessageBox.alertBox(NifUtil.str("MSG_RENAME_FOLDER_TITLE"), NifUtil.str("MSG_INVALID_FOLDER_NAME1") + m_name1 + NifUtil.str("MSG_INVALID_FOLDER_NAME2"));
            m_tree.showStatus(NifUtil.str("MSG_DONE"));
            m_tree.enableSelectiveButtons();
            return;
            }

        if(!m_tree.checkOkToRename(m_name1))
            { // Name Already Used
            MessageBox.alertBox(NifUtil.str("MSG_RENAME_FOLDER_TITLE"), NifUtil.str("MSG_RENAME_FOLDER_EXISTS"));
            m_tree.showStatus(NifUtil.str("MSG_DONE"));
            m_tree.enableSelectiveButtons();
            return;
            }

        int result = 0;

        NIDIO nidio = new NIDIO();
        nidio.syncBegin();

        result = nidio.NIDIO_DirectoryRename(m_name1);

        nidio.syncEnd();

        if (result == 1)
        {
            m_tree.dirRenamed(m_name1);
        }
        else
        {
            MessageBox.alertBox(NifUtil.str("MSG_RENAME_FOLDER_TITLE"), NifUtil.str("MSG_RENAME_FAILED1") + m_name1 + NifUtil.str("MSG_RENAME_FAILED2"));
        }

        m_tree.enableSelectiveButtons();
    }
}
