/*
 * Applet that builds a file browser from four controls shared through static fields of NifAppView:
 * a tree, a separator, a file view and a button bar. init sets default colours, overrides them
 * from applet parameters, reads login parameters, creates the controls and starts a thread. That
 * thread's run lays the controls out, logs in, loads the directory and waits for the tree images.
 * setBounds repeats the same layout on every resize: the button bar across the top, the tree in
 * about a third of the width, a 6-pixel separator, and the file view in the rest. stop and destroy
 * tear the shared controls down, and setBounds or run build them again.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Enumeration;

public class NIDApplet extends Applet implements Runnable {

  private final String PARAM_bgColor = "bgColor";
  private final String PARAM_fgColor = "fgColor";
  private final String PARAM_bgHighlight = "bgHighlight";
  private final String PARAM_textColor = "textColor";
  private final String PARAM_textHighlight = "textHighlight";

  int m_sepX = 0;
  int m_sepY = 0;
  int m_sepWidth = 0;
  int m_sepHeight = 0;
  boolean bStopped = false;

  public NifAppView nav;

  // The main thread for loading images
  private Thread loadThread = null;

  private int bLoggedIn = 0;

  /**
   * Matches the parameter exactly against lower-case colour names, then "rose", then tries it as a
   * hexadecimal RGB value. For example, "FF0000" parses to 0xFF0000 and gives red. A missing
   * parameter, or text such as "Black" that is neither a listed name nor hex, returns null, which
   * init takes as keeping the default.
   */
  private Color getParamColor(String pname) {
   String pstring;
   Integer t;

   pstring = this.getParameter(pname);

   // find the string for the applet parameter
   if (pstring != null) {
    if(pstring.compareTo("black") == 0) return Color.black;
    if(pstring.compareTo("blue") == 0) return Color.blue;
    if(pstring.compareTo("cyan") == 0) return Color.cyan;
    if(pstring.compareTo("darkgray") == 0) return Color.darkGray;
    if(pstring.compareTo("gray") == 0) return Color.gray;
    if(pstring.compareTo("green") == 0) return Color.green;
    if(pstring.compareTo("lightgray") == 0) return Color.lightGray;
    if(pstring.compareTo("magenta") == 0) return Color.magenta;
    if(pstring.compareTo("orange") == 0) return Color.orange;
    if(pstring.compareTo("pink") == 0) return Color.pink;
    if(pstring.compareTo("red") == 0) return Color.red;
    if(pstring.compareTo("white") == 0) return Color.white;
    if(pstring.compareTo("yellow") == 0) return Color.yellow;
    if(pstring.compareTo("rose") == 0) {
    return new Color(153, 0, 66);
    }
    else {
    // try a hex format color
    try {
      if((t = Integer.valueOf(pstring, 16)) != null) {
      return new Color(t.intValue());
       }
      return Color.white;
      }
      catch (NumberFormatException ex) {
      return null;
      }
    }
  }
  return null;
  }

  /**
   * Clears the stopped flag, so later setBounds calls resize the existing controls instead of
   * building new ones.
   */
  public void start() {
    bStopped = false;
    bLoggedIn = 0;
  }
  
  /**
   * Marks the applet stopped. Until start runs again, each setBounds call that finds the button
   * bar enabled builds and adds a fresh set of the four controls.
   */
  public void stop() {
    bStopped = true;
    new NIDIO();
    new CloseThread().start();
  }
  
  /**
   * Removes the four shared controls and nulls their static fields. With m_button null, setBounds
   * returns at once, and run builds the controls again because m_tree is null.
   */
  public void destroy() {
	  new NIDIO();
  	remove(NifAppView.m_tree);
  	NifAppView.m_tree = null;
  	remove(NifAppView.m_sep);
  	NifAppView.m_sep = null;
  	remove(NifAppView.m_file);
  	NifAppView.m_file = null;
  	remove(NifAppView.m_button);
  	NifAppView.m_button = null;
  }
  
  public String getAppletInfo() {
    return NifUtil.p1Subst(NifUtil.str("MSG_COPYRIGHT"), NifUtil.IFOLDER_BUILD);
  }

  /**
   * Synchronized so resizes are laid out one at a time. Returns before any layout while the button
   * bar is missing or disabled, which MouseClickThread arranges for as long as a tree click is
   * being handled.
   */
  public synchronized void setBounds(int x,int top,int width,int height) {
    super.setBounds(x,top,width,height);

    if(NifAppView.m_button == null || !NifAppView.m_button.m_enabled) {
      return;
    }

    if (bStopped)
    {
        setLayout(null);

        // Create GUI controls
        NifAppView.m_tree = new TreeControl(this);
        this.add("Center", NifAppView.m_tree);
        NifAppView.m_tree.setFont(new java.awt.Font("Dialog",java.awt.Font.PLAIN, 10));

        NifAppView.m_sep = new SepControl(this);
        this.add("Center", NifAppView.m_sep);
        NifAppView.m_sep.setFont(new java.awt.Font("Dialog",java.awt.Font.PLAIN, 10));

        NifAppView.m_file = new FileControl(this,NifAppView.m_tree);
        this.add("Center", NifAppView.m_file);
        NifAppView.m_file.setFont(new java.awt.Font("Dialog",java.awt.Font.PLAIN, 10));

        NifAppView.m_button = new ButtonControl(this);
        this.add("Top", NifAppView.m_button);
        NifAppView.m_button.setFont(new java.awt.Font("Dialog",java.awt.Font.PLAIN, 10));

    }

    // Layout example for 600x400: midPanel = 200, treeWidth = 200 - 3 = 197 and fileWidth = 600 -
    // 197 - 6 = 397. The separator then sits at x 197 and the file view at x 203, all three with
    // the full height below the button bar.
    Dimension size = new Dimension(width,height);
    if(size.width != 0 && size.height != 0) {
 
    int y = ButtonControl.BUTTON_BAR_HEIGHT; // offset for buttons
    int midPanel = size.width / 3;
    int midPanelHeight = size.height - y;

    m_sepX = midPanel; // x plot point for separator
    m_sepY = y;
    m_sepWidth = 6; // change with sepControl class
    m_sepHeight = midPanelHeight;
    int treeWidth = (midPanel - (m_sepWidth / 2)); // width of filelist tree
    int fileWidth = size.width - treeWidth - m_sepWidth; // width of file display
  
    // resize the three main controls
    NifAppView.m_tree.setBounds(0,y,treeWidth,(midPanelHeight));
    NifAppView.m_sep.setBounds(treeWidth,y,m_sepWidth,m_sepHeight);
    NifAppView.m_file.setBounds(size.width-fileWidth,y,fileWidth,(midPanelHeight));

    // Resize the button control
    NifAppView.m_button.setBounds(0,0,size.width,y);
    NifAppView.m_button.resizeButtons();
    NifAppView.m_button.draw();
    NifAppView.m_sep.initalise();

    // reinitalise tree to calculate rows that can be displayed
    // only do this if not doing connections and stuff
    if (NifAppView.m_button.m_enabled)
    {
		NifAppView.m_tree.startResizeTreeControl();
    }
    }

    // Paints through the current Graphics straight away instead of waiting for a scheduled
    // repaint.
    update(getGraphics());
    
  }

  /**
   * Runs on loadThread, started by init. The controls are built again only if destroy has cleared
   * m_tree. The layout matches setBounds, but without its enabled-button guard and without the
   * tree row recalculation.
   */
  public void run() {
    Dimension size = getSize();

	if (NifAppView.m_tree == null) {
      // Create GUI controls
      NifAppView.m_tree = new TreeControl(this);
      this.add("Center", NifAppView.m_tree);
      NifAppView.m_tree.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

      NifAppView.m_sep = new SepControl(this);
      this.add("Center", NifAppView.m_sep);
      NifAppView.m_sep.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

      NifAppView.m_file = new FileControl(this, NifAppView.m_tree);
      this.add("Center", NifAppView.m_file);
      NifAppView.m_file.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

      NifAppView.m_button = new ButtonControl(this);
      this.add("Top", NifAppView.m_button);
      NifAppView.m_button.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
    }

    if(size.width != 0 && size.height != 0) {

    int y = ButtonControl.BUTTON_BAR_HEIGHT; // offset for buttons
    int midPanel = size.width / 3;
    int midPanelHeight = size.height - y;

    m_sepX = midPanel; // x plot point for separator
    m_sepY = y;
    m_sepWidth = 6; // change with sepControl class
    m_sepHeight = midPanelHeight;
    int treeWidth = (midPanel - (m_sepWidth / 2)); // width of filelist tree
    int fileWidth = size.width - treeWidth - m_sepWidth; // width of file display
  
    // resize the three main controls
    NifAppView.m_tree.setBounds(0, y, treeWidth, (midPanelHeight));
    NifAppView.m_sep.setBounds(treeWidth, y, m_sepWidth, m_sepHeight);
    NifAppView.m_file.setBounds(size.width-fileWidth, y, fileWidth, (midPanelHeight));

    // Resize the button control
    NifAppView.m_button.setBounds(0,0,size.width,y);
    NifAppView.m_button.resizeButtons();
    NifAppView.m_button.draw();
    NifAppView.m_sep.initalise();
    }

	NifUtil.netscapeEnablePriviledge();			// Netscape doing secure stuff...
    // Only a page loaded over the file protocol calls setNetscapeTest.
    if (this.getDocumentBase().getProtocol().equals("file"))
	{
		NifUtil.setNetscapeTest();
	}

    // Login comes before the directory load, and directoryLoadFinished runs only after every
    // TreeControl image has loaded. A cancelled login loads nothing and gives the Login button.
    if (NifAppView.login() == 0) NifAppView.loadDirectory();
    else NifAppView.m_button.showLoginButton();

    // Load all images using mediatracker
    showStatus(NifUtil.str("MSG_LOADING_IMAGES"));
    // Priority 0 puts every tree image in one group. waitForAll blocks until each has loaded or
    // failed, and an interrupt just ends the wait early, so directoryLoadFinished still runs.
    MediaTracker imageTracker = new MediaTracker(this);
    for(Enumeration e = TreeControl.m_imageList.elements(); e.hasMoreElements() ;) {
        imageTracker.addImage((Image)e.nextElement(),0);
    }

    try {
      imageTracker.waitForAll();
    }
    catch(InterruptedException exc) {
    }
        
    NifAppView.directoryLoadFinished();
            
    // The ready message depends on whether NIDIO reports an encrypted account.
    showStatus((NIDIO.encryptedAccount() ? NifUtil.str("MSG_READY_ENC") : NifUtil.str("MSG_READY")));
  }

  /**
   * Defaults are set before the parameters are read, so each parameter that getParamColor can
   * parse replaces exactly one of them. Only bgColor is also applied to the tree directly.
   */
  public void init() {

    nav = new NifAppView(this);

    NifAppView.m_detailColour = Color.black;
    NifAppView.m_highColour = new Color(153, 0, 0);
    NifAppView.m_textColour = Color.black;
    NifAppView.m_highTextColour = Color.white;
    NifAppView.m_bgColour = Color.white;

    // With a null layout, the name strings passed to add place nothing. Positions come only from
    // the setBounds calls in run and setBounds.
    this.setLayout(null);
    // Create GUI controls
    NifAppView.m_tree = new TreeControl(this);
    this.add("Center", NifAppView.m_tree);
    NifAppView.m_tree.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

    NifAppView.m_sep = new SepControl(this);
    this.add("Center", NifAppView.m_sep);
    NifAppView.m_sep.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

    NifAppView.m_file = new FileControl(this, NifAppView.m_tree);
    this.add("Center", NifAppView.m_file);
    NifAppView.m_file.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

    NifAppView.m_button = new ButtonControl(this);
    this.add("Top", NifAppView.m_button);
    NifAppView.m_button.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

    Color c;
    if ((c = getParamColor(PARAM_bgColor)) != null)  {
      NifAppView.m_bgColour = c;
      NifAppView.m_tree.setBackground(c);
    }
    if ((c = getParamColor(PARAM_bgHighlight)) != null)  {
      NifAppView.m_highColour = c;
    }
    if ((c = getParamColor(PARAM_fgColor)) != null)  {
      NifAppView.m_detailColour = c;
    }

    if ((c = getParamColor(PARAM_textColor)) != null)  {
      NifAppView.m_textColour = c;
    }
    if ((c = getParamColor(PARAM_textHighlight)) != null)  {
      NifAppView.m_highTextColour = c;
    }

    // Get user name and password parameters for login
    String paramName;
    // The password is read only when a user is given, and the passphrase only when a password is
    // given too. Host and port are read on their own.
    if ((paramName = getParameter("user")) != null)  {
      NifAppView.paramUserName = paramName;
      if ((paramName = getParameter("password")) != null)  {
        NifAppView.paramPassWord = paramName;
        if ((paramName = getParameter("passphrase")) != null)  {
          NifAppView.paramPassPhrase = paramName;
        }
      }
    }

    if ((paramName = getParameter("host")) != null)  {
      NifAppView.paramHost = paramName;
    }
    if ((paramName = getParameter("port")) != null)  {
      NifAppView.paramPort = paramName;
    }
    
    NifAppView.m_tree.initalise();

    // Apply the background color to the applet, just in case they haven't
    // set the parameter, but have set the background color into the tree control.
    setBackground(NifAppView.m_bgColour);

    // Loading runs on its own thread, so init returns before login and the directory load.
    loadThread = new Thread(this);
    loadThread.start();
  }

}
