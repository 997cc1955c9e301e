/**
 * Deletes the selected file in the background: it disables the tree's buttons, asks for
 * confirmation using the item's title, clears Item.m_curdoc, and runs NIDIO_FileDelete between
 * syncBegin and syncEnd. A result of 1 calls fileDeleted, and any other result shows an alert; the
 * buttons are re-enabled either way.
 */
class DeleteFileThread extends Thread {
    TreeControl m_tree;
    
    public DeleteFileThread(TreeControl tree) {
	m_tree = tree;
    }
    
    public void run() {
        NifUtil.netscapeEnablePriviledge();

        int res;
        m_tree.disableButtons();

        // confirm deletion
        if (MessageBox.askYesNo(
				NifUtil.str("MSG_DELETE_FILE"), 
				NifUtil.str("MSG_DELETE_Q1")+
				m_tree.getSelectedItemTitle()+
				NifUtil.str("MSG_DELETE_Q2")
				)) { 
	    Item.m_curdoc = "";
	    NIDIO nidio = new NIDIO();
	    nidio.syncBegin();
	    res = nidio.NIDIO_FileDelete();
	    nidio.syncEnd();
	    if (res == 1) {
              m_tree.fileDeleted();
	    } else {
              MessageBox.alertBox(
				      NifUtil.str("MSG_DELETE_FILE"),
				      NifUtil.str("MSG_DELETE_FAILED1") +
				      m_tree.getSelectedItemTitle()+
				      NifUtil.str("MSG_DELETE_FAILED2")
				      );
	    }
        }

        m_tree.enableSelectiveButtons();
    }
}
