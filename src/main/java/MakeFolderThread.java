/**
 * Creates a folder on a background thread. The name must first pass checkNewNameOK and then
 * checkOkToMkdir, and if either check fails an alert is shown. Otherwise the folder is created
 * through NIDIO between syncBegin and syncEnd.
 */
class MakeFolderThread extends Thread {
	TreeControl m_tree;
	String m_name;
	
	public MakeFolderThread(TreeControl tree, String name) {
		m_tree = tree;
		m_name = name;
	}
	
	public void run() {
		NifUtil.netscapeEnablePriviledge();
	    // if the name is invalid, can't create a folder
	    if (m_tree.checkNewNameOK(m_name) == false) {
                MessageBox.alertBox(NifUtil.str("MSG_CREATE_FOLDER"),
                    NifUtil.str("MSG_INVALID_FOLDER_NAME1")+m_name+NifUtil.str("MSG_INVALID_FOLDER_NAME2"));
                m_tree.showStatus(NifUtil.str("MSG_DONE"));
                m_tree.enableSelectiveButtons();
            }

	    // if already exists can't create folder
            else if (m_tree.checkOkToMkdir(m_name) == false) {
                MessageBox.alertBox(NifUtil.str("MSG_CREATE_FOLDER_TITLE"),
                    NifUtil.str("MSG_CREATE_ALREADY_EXISTS"));
                m_tree.showStatus(NifUtil.str("MSG_DONE"));
                m_tree.enableSelectiveButtons();
            }

	    else {
	    // add the folder to NetICE
	    NIDIO nidio = new NIDIO();
	    nidio.syncBegin();
	    // This one-element array is an out-parameter that receives the id of the new folder.
	    int[] id = new int[1];
	    int status = nidio.NIDIO_CreateDirectory(m_name, id);
	    nidio.syncEnd();
	    // A status of 1 means success, and the tree is then given the name and the new id.
	    if (status == 1) {
		m_tree.dirCreated(m_name, id[0]);
	    } else {
		MessageBox.alertBox(
		    NifUtil.str("MSG_CREATE_FOLDER"),
		    NifUtil.str("MSG_CREATE_FAILED1")+m_name+NifUtil.str("MSG_CREATE_FAILED2"));
	    }
	    }
	    // This runs after every branch, so after a failed name check enableSelectiveButtons is
	    // called twice.
	    m_tree.enableSelectiveButtons();
	}
}
