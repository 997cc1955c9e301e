/*
 * Lets the user pick a local file in a native dialog and then runs a transfer through NIDIO: a
 * download saves to the chosen path, and any non-zero m_upLoad uploads the chosen file instead. An
 * upload first looks up the target name under the tree's selected folder: a folder there aborts
 * the upload, and a file there needs a yes to overwrite and passes on its id. The tree control's
 * buttons and busy cursor are switched off around the syncBegin/syncEnd bracket. Every return
 * after the dialog re-enables the tree's selective buttons, and a successful upload is reported
 * through fileUploaded.
 */
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;

import netscape.security.PrivilegeManager;

public class FrameDownload extends Frame {
	String			m_fileName;
	/**
	 * 0 selects download (save dialog, remote name prefilled); any other value selects upload
	 * (load dialog, "*.*").
	 */
	int				m_upLoad;
	TreeControl		m_tree;

	FileDialog	SaveFileDialog = new FileDialog(this);


   public FrameDownload(String fileName,int upLoad,TreeControl tree) {
		m_fileName = fileName;
		m_upLoad = upLoad;
		m_tree = tree;
   }




   public void setVisible(boolean visible) {

      if (visible == true ) 
		{
			// Netscape needs an explicit privilege for local file access
			if (NifUtil.bIsNetscape && SecurityContext.isCapableOf("UniversalFileAccess")) {
				PrivilegeManager.enablePrivilege("UniversalFileAccess");
			}
			Dimension screenSize 	= getToolkit().getScreenSize();
			Dimension size       	= getSize();
		 	// Width is a third and height a quarter of the screen, used only to place the dialog:
		 	// on a 1200x800 screen size is 400x200, so x = 600-200 = 400 and y = 400-100 = 300.
		 	size.width 				= screenSize.width/3;      
			size.height 			= screenSize.height/4;      

			int x 					= screenSize.width/2 - size.width/2;  // Centering window
			int y 					= screenSize.height/2 - size.height/2;

			SaveFileDialog.setLocation(x,y);
			// Keeps only the part after the last backslash, so "dir\\sub\\a.txt" becomes "a.txt";
			// with no backslash lastIndexOf gives -1 and the whole name stays.
			m_fileName = m_fileName.substring(m_fileName.lastIndexOf("\\")+1);
			if(m_upLoad == 0) {
				SaveFileDialog.setFile(m_fileName);
				SaveFileDialog.setMode(FileDialog.SAVE); 
				SaveFileDialog.setTitle(NifUtil.str("MSG_DOWNLOAD_DIALOG_TITLE"));
			} else {
				SaveFileDialog.setFile("*.*");
				SaveFileDialog.setMode(FileDialog.LOAD); 
				SaveFileDialog.setTitle(NifUtil.str("MSG_UPLOAD_DIALOG_TITLE"));
			}
			SaveFileDialog.show();

			// AWT returns null from getFile when the dialog was cancelled.
			String	LocalFileName = SaveFileDialog.getFile();
			String	SaveFilePath;

			if ( LocalFileName == null ) 
			{
				m_tree.enableSelectiveButtons();
				return;
			}
			SaveFilePath =  SaveFileDialog.getDirectory() + LocalFileName; // Full path
// One-element arrays are passed to NIDIO_UpLoad_File and read back for fileUploaded; t_id[0] stays
// 0 unless an existing file is overwritten.
int t_id[] = new int[1];
int t_size[] = new int[1];
int t_time[] = new int[1];
			if(m_upLoad != 0 ) {
				Item item = TreeControl.checkNameExists(m_tree.getSelectedParentPath()+m_tree.getSelectedItemTitle()+"\\"+LocalFileName);
				if(item != null) {
					if(item.m_isFile == false) {
						MessageBox.alertBox(NifUtil.str("MSG_UPLOAD_TITLE"),NifUtil.str("MSG_UPLOAD_FAILED"));
						m_tree.showStatus(NifUtil.str("MSG_DONE"));
						m_tree.enableSelectiveButtons();
						return;
					}
					if(!MessageBox.askYesNo(NifUtil.str("MSG_UPLOAD_TITLE"),NifUtil.str("MSG_UPLOAD_OW1")+LocalFileName+NifUtil.str("MSG_UPLOAD_OW2"))) {
						m_tree.showStatus(NifUtil.str("MSG_DONE"));
						m_tree.enableSelectiveButtons();
						return;
					}
					t_id[0] = item.m_id;
				}
			}
		
			m_tree.showStatus((m_upLoad == 0 ) ? NifUtil.str("MSG_DOWNLOADING_FILE") : NifUtil.str("MSG_UPLOADING_FILE"));
			m_tree.disableButtons();
			m_tree.hideButtons();
			m_tree.showBusyCursor(true);

			NIDIO nidio = new NIDIO();
			int ret=0;
			
			nidio.syncBegin();
			if(m_upLoad == 0) {
				ret = nidio.NIDIO_DownLoad_File(SaveFilePath);
			} else {
				 ret = nidio.NIDIO_UpLoad_File(SaveFilePath,LocalFileName,t_id,t_size,t_time);
			}
			nidio.syncEnd();
			m_tree.showBusyCursor(false);
			m_tree.hidePercentage();
			m_tree.showStatus(NifUtil.str("MSG_DONE"));

			// A result of 0 is reported as failure; any other value counts as success.
			if ( ret == 0) 
			{
				MessageBox.alertBox((m_upLoad == 0) ? NifUtil.str("MSG_DOWNLOAD") : NifUtil.str("MSG_UPLOAD"),(m_upLoad == 0) ? NifUtil.str("MSG_DOWNLOAD_FAILED") : NifUtil.str("MSG_UPLOAD_FAILED"));
			}
			else {
				if(m_upLoad != 0 && m_tree != null) {
					m_tree.fileUploaded(LocalFileName,t_id[0],t_size[0],t_time[0]);
				}
			}
			m_tree.enableSelectiveButtons();
		} 
	}
   }
