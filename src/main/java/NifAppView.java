/*
 * Holds the applet's shared state in static fields and drives login and the loading of the server
 * directory into the tree. login creates one FrameLogin, fills in host, port and credentials from
 * parameters or the codebase, and, when a user name or password is missing, shows the dialog and
 * blocks on a pipe for its answer. loadDirectory calls getDirectory, which resets the failure
 * state, adds the root item, initialises NIDIO and walks the fetched directory image into the
 * tree. It then reports the failure kind and logs out, or finishes the tree. The constructor must
 * run first, and login before getDirectory, which reads framelogin.
 */
import java.applet.Applet;
import java.awt.Color;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.URL;

public class NifAppView
{
    /**
     * Shared controls used by the static methods below; getDirectory, enumerateServerDirTree and
     * loadDirectory dereference m_tree and m_button without null checks, so both must be assigned
     * before a directory load.
     */
    public static TreeControl       m_tree;
    public static SepControl        m_sep;
    public static FileControl       m_file;
    public static ButtonControl     m_button;
    /**
     * Created by the first login call and reused afterwards; getDirectory reads host, port and
     * credentials from it, so login has to run before any directory load.
     */
    public static FrameLogin        framelogin;

//  ********************
    static final String NDRIVE_LOGICAL_FOLDER = "iFolder";
//  ********************

    static Applet m_applet;

    /**
     * Copied into the login dialog only when non-empty; if the user name or password is null or
     * empty, login shows the dialog. logout with bClearFields nulls the three credential fields so
     * the next login asks again.
     */
    public static String paramUserName       = null;
    public static String paramPassWord       = null;
    public static String paramPassPhrase     = null;
    public static String paramHost           = null;
    /**
     * Copied into framelogin.PortNumber when the dialog is first created.
     */
    public static String paramPort           = "80";
    /**
     * Stays "NONE" unless the last directory load failed with an encryption status; loadDirectory
     * tests for exactly "NONE".
     */
    public static String szEncryptionType    = "NONE";

    /**
     * Failure code copied from NIDIO after a failed directory fetch; loadDirectory shows the
     * no-such-user message for 1, the authentication message for 2 or 3, and for 0 lets
     * szEncryptionType choose the message.
     */
    public static int bAuthenticationFailed = 0;
    /**
     * Set true only at the end of a fully successful getDirectory and false by logout;
     * ReloginThread reads it to decide whether to show the login button again.
     */
    public static boolean bLoggedIn  = false;

//  ********************
    public static Color m_detailColour, m_highColour, m_textColour, m_highTextColour, m_bgColour;
//  ********************

    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================

    public NifAppView(Applet applet)
    {
        // Stored statically because every static method here calls through m_applet; the resource
        // bundle is opened now so NifUtil.str can find it without reloading.
        m_applet = applet;
        NifUtil.openIfolderResourceFile();
    }

    public static int login()
    {
        // The dialog is filled in only when it is first created, so parameter changes made after
        // the first call are not copied into it.
        if(framelogin == null){
           framelogin = new FrameLogin(m_applet);
           framelogin.PortNumber = paramPort;
            // An applet loaded from a local file connects to a fixed server address
            URL url = m_applet.getCodeBase();
            if(url.getProtocol().equals("file")) framelogin.HostServerIP = "172.17.127.172";
            else {
                // An explicit host parameter wins; otherwise the codebase host is used, and when
                // that is empty too a fixed fallback name is used.
                if(paramHost==null || paramHost.length()==0){
                    String host = url.getHost();
                    if(host.length()==0) framelogin.HostServerIP = "files.example";
                    else framelogin.HostServerIP = host;
                } else framelogin.HostServerIP = paramHost;

            }
            // See if user name and password supplied as parameters
            if(paramUserName!=null && paramUserName.length()!=0){
                framelogin.UserName = paramUserName;
            }
            if(paramPassWord!=null && paramPassWord.length()!=0){
                framelogin.PassWord = paramPassWord;
            }
            if(paramPassPhrase!=null && paramPassPhrase.length()!=0){
                framelogin.PassPhrase = paramPassPhrase;
            }

        }

        // With both user name and password supplied as parameters the dialog is skipped and login
        // returns 0 without user interaction.
        if(paramUserName==null||paramUserName.length()==0||
           paramPassWord==null||paramPassWord.length()==0){
            framelogin.setVisible(true);

            // Wait for the login dialog to report its result
            try {

                // Both pipe ends hang off the dialog object; the read below blocks this thread
                // until one character is written to pipeOut.
                framelogin.pipeOut = new PipedWriter();
                framelogin.pipeIn = new PipedReader(framelogin.pipeOut);

                char[] pipeChar = new char[1];
                framelogin.pipeIn.read(pipeChar, 0, 1); // throws IOException

                // A zero character or an empty user name counts as a cancelled login, e.g. the
                // character 0 or the user name "" both give -1.
                if(pipeChar[0]==0||framelogin.UserName.length()==0)
                    return(-1);

            } catch (IOException e){}
        }
        // Reached when credentials came from parameters, when the dialog sent a nonzero character
        // with a user name, or when the pipe read threw an IOException, which is swallowed.
        return(0);
    }

    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================

    public static boolean getDirectory(boolean bMustCopy)
    {

//  ********************
    StringBuffer ErrorMsg = new StringBuffer();

    // Each load starts from a clean failure state, so loadDirectory reports this load's failure
    bAuthenticationFailed = NIDIO.cl_bAuthenticationFailed = 0;
    // Reset together with the NIDIO flag so that a failure left over from an earlier attempt is
    // not reported for this one.
    szEncryptionType = "NONE";

    String qualifiedRoot;
    // The root entry is the folder name and TreeControl.FOLDER_ICONS, each followed by a
    // semicolon; it is added before connecting, so it is in the tree even when the fetch fails.
    qualifiedRoot = NDRIVE_LOGICAL_FOLDER + ";" + TreeControl.FOLDER_ICONS + ";";

    if (qualifiedRoot != null)
        {
        TreeControl.addItem(qualifiedRoot,m_applet,true,0,false,0,0,0);
        }
//  ********************

    

        int openStatus;
        // NIDIO_Init is static, but GetDirImage, the enumeration and syncEnd all run on this one
        // instance.
        NIDIO nidio = new NIDIO();
//  ********************
        openStatus = NIDIO.NIDIO_Init(m_applet, framelogin.HostServerIP,
                                      framelogin.PortNumber, framelogin.UserName, 
                                      framelogin.PassWord, framelogin.PassPhrase, ErrorMsg);
//  ********************
        if (openStatus != 0)
        {
         // A nonzero init status leaves bAuthenticationFailed at 0 and szEncryptionType at "NONE",
         // so loadDirectory reports this as a server access failure.
         return(false);
        }


        // Shows any text NIDIO_Init put into ErrorMsg; the connecting message on the next step
        // replaces it at once.
        m_applet.showStatus( ErrorMsg.toString());

        m_applet.showStatus(NifUtil.str("MSG_CONNECTING"));

        // One-element array used as an out parameter; GetDirImage stores the total directory
        // count, which drives the progress percentage.
        int[] totCount = new int[1];

        if (nidio.GetDirImage(totCount)==false)
        {
            // On a failed fetch the connection is closed and the failure kind is copied out;
            // loadDirectory tests the authentication codes before the encryption flag.
            NIDIO.httpDisconnect();
            if (NIDIO.cl_bAuthenticationFailed != 0)
                    bAuthenticationFailed = NIDIO.cl_bAuthenticationFailed;
            if (NIDIO.cl_encryptionStatus != 0)
                    szEncryptionType = "XXXX";
            return(false);
        }
        // The directory tree is walked before syncEnd, and the logout and refresh buttons are
        // enabled only after a complete load.
        enumerateServerDirTree(nidio, totCount[0]);
        nidio.syncEnd();

        m_button.m_logoutbutton.setEnabled(true);
        m_button.m_refreshbutton.setEnabled(true);

        bLoggedIn  = true;
        return(true);
    }

    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================

    public static void directoryLoadFinished()
    {
        // Called by loadDirectory after a successful getDirectory, once every folder and file has
        // been added.
        m_tree.setTreeControlRoot();
        m_tree.enableSelectiveButtons();
    }
    public static void voidPassWord()
       {
       // logout can call this before any login has created the dialog, hence the null check.
       if (framelogin != null)
          {
          framelogin.voidPassWord();
          }
       }

    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================

    private static void enumerateServerDirTree(NIDIO nidio, int totalServerDirectoryCount)
    {
        // One-element arrays used as out parameters; each NIDIO enumeration call overwrites them
        // for the entry it returns.
        int[] fileID          = new int[1];
        int[] parentID        = new int[1];
        int[] fileSize        = new int[1];
        int[] fileDate        = new int[1];
        int[] dirID           = new int[1];

        // Directory indices start at 0; each EnumerateNextDirectory call returns the following
        // index, and a negative value ends both loops.
        int currentDirectory = 0;
        int nextDirectory = 0;
        int nextFile      = 0;

        StringBuffer nameBuf  = new StringBuffer();

        do
            {
            nextDirectory = nidio.EnumerateNextDirectory(currentDirectory, nameBuf, dirID, parentID, fileSize, fileDate);

            if (nextDirectory >= 0)
                {
                // Progress runs from 10 to 100 percent, e.g. 20 directories with nextDirectory 5
                // gives 10 + 450/20 = 32; the guard avoids dividing by a zero count.
                if(totalServerDirectoryCount>0)
                    m_tree.showConnectPercentage(10+(nextDirectory*90)/totalServerDirectoryCount);

                m_tree.addFileOrFolder(m_applet, nameBuf.toString(), dirID[0], false, parentID[0], fileSize[0], fileDate[0]);
                // The file cursor restarts at 0 for every directory.
                nextFile = 0;

                // files are enumerated with the index that was passed for this directory
                do
                    {
                    // nameBuf and parentID are shared with the directory call; that is safe
                    // because the directory entry was already added to the tree.
                    nextFile = nidio.EnumerateNextFile(currentDirectory, nextFile, nameBuf, fileID, parentID, fileSize, fileDate);

                    if (nextFile >= 0)
                        {
                        m_tree.addFileOrFolder(m_applet, nameBuf.toString(), fileID[0], true, parentID[0], fileSize[0], fileDate[0]);
                        }
                    }
                while(nextFile >= 0);

                // Advance only after this directory's files are listed, because EnumerateNextFile
                // takes currentDirectory.
                currentDirectory = nextDirectory;
                }
            }
        while(nextDirectory >= 0);

        // Set to 100 after the loops end, including when the server reports no directories.
        m_tree.showConnectPercentage(100);
    }


    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================

    public static void logout(boolean bClearFields)
    {
        // Only the flag changes here; with bClearFields the dialog password and the credential
        // parameters are also wiped, so the next login shows the dialog.
        bLoggedIn = false;

        if ( bClearFields)
          {
          voidPassWord();
          paramUserName       = null;
          paramPassWord       = null;
          paramPassPhrase     = null;
          }
    }

    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================


    public static void loadDirectory()
    {
        // On failure the checks run in order: authentication codes 1, 2 and 3 first, then the
        // encryption type; codes 2 and 3 give the same message.
        if(!getDirectory(true))
         {
         if(bAuthenticationFailed==1)
            {
            m_applet.showStatus(NifUtil.str("MSG_NO_SUCH_USER"));
            MessageBox.alertBox(NifUtil.str("MSG_LOGIN"), NifUtil.str("MSG_NO_SUCH_USER"));
            }
         else if(bAuthenticationFailed==2)
            {
            m_applet.showStatus(NifUtil.str("MSG_AUTHENTICATION_FAILED"));
            MessageBox.alertBox(NifUtil.str("MSG_LOGIN"), NifUtil.str("MSG_AUTHENTICATION_FAILED"));
            }
         else if(bAuthenticationFailed==3)
            {
            m_applet.showStatus(NifUtil.str("MSG_AUTHENTICATION_FAILED"));
            MessageBox.alertBox(NifUtil.str("MSG_LOGIN"), NifUtil.str("MSG_AUTHENTICATION_FAILED"));
            }
         else if(szEncryptionType.equals("NONE"))
            {
            m_applet.showStatus(NifUtil.str("MSG_SERVER_ACCESS_FAILED"));
            MessageBox.alertBox(NifUtil.str("MSG_LOGIN"), NifUtil.str("MSG_SERVER_ACCESS_FAILED"));
            }
         else
            {
            // The encrypted case only sets the status text and shows no alert box.
            m_applet.showStatus(NifUtil.str("MSG_USER_FILES_ENCRYPTED"));
            }

         // Every failure branch ends here, logging out with cleared credentials and showing the
         // login button again.
         m_button.logoutUser(true);
         m_button.showLoginButton();
         }
         else
         {
         m_applet.showStatus(NifUtil.str("MSG_LOADING_IMAGES"));

         directoryLoadFinished();

         // The ready message differs only in whether NIDIO reports an encrypted account.
         m_applet.showStatus(NIDIO.encryptedAccount()?
                               NifUtil.str("MSG_READY_ENC"):
                               NifUtil.str("MSG_READY")
                            );

         }
    }


}
