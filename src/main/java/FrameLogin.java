/*
 * Login window that collects a user name, password, passphrase and server address, then tells
 * another thread the outcome through pipeOut. An accepted OK (click or Enter) writes the char 0x01
 * and hides the frame. Escape, or closing while shown, writes 0x00. The server field takes "host"
 * or "host:port" and is split into HostServerIP and PortNumber. Entered values stay in the fields
 * and are put back into the text fields each time the frame is shown again, until voidPassWord
 * blanks the secrets. The static Sym adapter classes only forward AWT events to the frame's
 * handler methods.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;

public class FrameLogin extends Frame {
    final int WIDTH=368;
    final int HEIGTH=180;
    String UserName;
    String HostServerIP;
    String PortNumber;
    String PassPhrase;
    String PassWord;
    String proxyIP;
    String proxyPort;
    /**
     * Not assigned here; it must be set before any OK, Enter, Escape or close event, since each of
     * those handlers writes to it.
     */
    PipedWriter pipeOut;
    PipedReader pipeIn;
	Applet 		m_applet;



	/**
	 * Makes addNotify apply the inset shift only once, even if the peer is created again.
	 */
	boolean fComponentsAdjusted = false;
	Panel panel1 = new Panel();
	Label label2 = new Label();
	TextField textFieldUserName = new TextField();
	Label label4 = new Label();
	TextField textFieldPassWord = new TextField();
	Label label1 = new Label();
	TextField textFieldPassPhrase = new TextField();
	Label label3 = new Label();
	TextField textFieldHostServerIP = new TextField();
	Button buttonOK = new Button();

	public FrameLogin() {
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(322,180);
		setVisible(false);
		panel1.setLayout(null);
		add(panel1);
		panel1.setBounds(0,0,323,100);
		label2.setText("User Name:");

		panel1.add(label2);
		label2.setBounds(12,12,120,24);
		textFieldUserName.setText("");
		panel1.add(textFieldUserName);
		textFieldUserName.setBounds(136,12,176,24);
		label4.setText("Password:");
		panel1.add(label4);
		label4.setBounds(12,44,120,24);
		textFieldPassWord.setText("");
		textFieldPassWord.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR));
		textFieldPassWord.setEchoChar('*');
		panel1.add(textFieldPassWord);
		textFieldPassWord.setBounds(136,44,176,24);
		label1.setText("Passphrase:");
		panel1.add(label1);
		label1.setBounds(12,76,120,24);
		textFieldPassPhrase.setEchoChar('*');
		panel1.add(textFieldPassPhrase);
		textFieldPassPhrase.setText("");
		textFieldPassPhrase.setBounds(136,76,176,24);
		label3.setText("Server IP:");
		add(label3);
		label3.setBounds(12,108,120,24);
		textFieldHostServerIP.setText("server.example");
		add(textFieldHostServerIP);
		textFieldHostServerIP.setBounds(136,108,176,24);
		buttonOK.setLabel("");
		add(buttonOK);
		buttonOK.setBounds(136,140,80,24);
		setTitle("");

		SymWindow aSymWindow = new SymWindow(this);
		this.addWindowListener(aSymWindow);
		SymMouse aSymMouse = new SymMouse(this);
		buttonOK.addMouseListener(aSymMouse);
		SymKeyboard aSymKeyboard = new SymKeyboard(this);
		textFieldUserName.addKeyListener(aSymKeyboard);
		textFieldPassWord.addKeyListener(aSymKeyboard);
		textFieldPassPhrase.addKeyListener(aSymKeyboard);
		textFieldHostServerIP.addKeyListener(aSymKeyboard);
		buttonOK.addKeyListener(aSymKeyboard);


	// UserName stays null until OK is first pressed.
	UserName = null;


		label2.setText(NifUtil.str("MSG_LOGIN_USERNAME"));
		label4.setText(NifUtil.str("MSG_LOGIN_PASSWORD"));
		label1.setText(NifUtil.str("MSG_LOGIN_PASSPHRASE"));
		label3.setText(NifUtil.str("MSG_SERVERIP"));
		buttonOK.setLabel(NifUtil.str("MSG_CONNECT"));
		textFieldHostServerIP.setText("server.example");
		setTitle(NifUtil.str("MSG_LOGIN_TITLE"));

	}

   public FrameLogin(Applet applet) {
		this();
    	m_applet = applet;
   }

	public FrameLogin(String title)
	{
		this();
		setTitle(title);
	}


    /**
     * The size is read before super.addNotify because insets exist only once the peer is made. The
     * frame is then grown by the insets so the client area keeps its designed size, and each
     * direct child moves by them: with left 4 and top 22, the OK button goes from (136,140) to
     * (140,162).
     */
    public void addNotify() {
        Dimension size = getSize();
        super.addNotify();
        if (fComponentsAdjusted)
           return;
        Insets insets = getInsets();
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
           Point p = components[i].getLocation();
           p.translate(insets.left, insets.top);
           components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }

        void buttonOK_MouseClicked() 
		{
	   //  - 1. 	Collect user information
		UserName 			= textFieldUserName.getText();
		// Each empty required field returns silently, so the frame stays open and nothing is
		// written to the pipe.
		if (UserName == null || UserName.equals("")  ) return;
			HostServerIP 		= textFieldHostServerIP.getText();
			if (HostServerIP == null || HostServerIP.equals("") ) return;
			// A leading colon (index 0) is rejected. "host:8080" gives HostServerIP "host" and
			// PortNumber "8080", while "host:" fails the length check.
			int indx = HostServerIP.indexOf(":");
			if ( indx == 0 ) return;
			if ( indx > 0){
				PortNumber = HostServerIP.substring(indx + 1);
				if (PortNumber.length() == 0) return;
				HostServerIP = HostServerIP.substring(0,indx);
			}
			PassWord 			= textFieldPassWord.getText();
			if (PassWord == null || PassWord.equals("") ) return;
			PassPhrase 			= textFieldPassPhrase.getText();
		if (PassPhrase != null && PassPhrase == "" ) {} 

	   //  - 2. 	inform BL thread that we are ready

		  if (PortNumber == null || PortNumber.length() ==0) 
		  {
			  return;
		  }

			char []cdata=new char[1];
			cdata[0]=0x01;
			try {
			pipeOut.write(cdata,0,1);
			} catch ( IOException e) {}

	      // The frame hides even when the write threw, because the IOException is swallowed.
	      setVisible(false);
      
	}

	/**
	 * Sets the values to "" rather than null, so the next setVisible(true) writes empty text into
	 * both secret fields.
	 */
	void voidPassWord() {
		PassWord = "";PassPhrase="";
	}



   public void setVisible(boolean b) 
   {
      if (b == true ) 
	  {

	      // screen center Login dialog
	      Dimension inner  = getToolkit().getScreenSize();
		  // Centres horizontally using WIDTH; the top edge sits 2 pixels above the screen's
		  // middle, e.g. y = 398 on an 800-pixel-high screen.
		  setLocation(inner.width/2-WIDTH/2,inner.height/2 - 2);
	      if (UserName!= null) textFieldUserName.setText(UserName);
	      if (PassWord!= null) textFieldPassWord.setText(PassWord);
	      if (PassPhrase!= null) textFieldPassPhrase.setText(PassPhrase);
          if (HostServerIP != null) {
			// Port 80 is shown without a suffix: host "h" with "80" shows "h", and with "8080"
			// shows "h:8080".
			if (PortNumber.equals("80") ) 
				textFieldHostServerIP.setText(HostServerIP);
			else {
				textFieldHostServerIP.setText(HostServerIP + ":" + PortNumber);
			}
		  }
	  }
	
      super.setVisible(b);
   }
   


	/**
	 * Enter in any field or on the button submits exactly like a click.
	 */
	void buttonOK_keyPressed(KeyEvent event) {
		buttonOK_MouseClicked();
	}
	
      /**
       * Escape sends 0x00 and hides the frame but keeps the stored values for the next showing.
       */
      void buttonCancel_keyPressed(KeyEvent event) {
		try {
		char []cdata=new char[1];
		cdata[0]=0x00;
		pipeOut.write(cdata,0,1);
		} catch ( IOException e) {}
		setVisible(false);
	}

      /**
       * Sends the cancel byte while the frame is shown, since the login thread then waits on the
       * pipe, even when an OK was rejected before. An accepted OK has already hidden the frame.
       */
      void FrameLogin_WindowClosing(WindowEvent event) {
		if (isVisible()) {
			try {
			char []cdata=new char[1];
			cdata[0]=0x00;
			pipeOut.write(cdata,0,1);
			} catch ( IOException e) {}
		} 
		setVisible(false);	
	}

	static class SymWindow extends WindowAdapter {
		FrameLogin adaptee;
		
		SymWindow(FrameLogin adaptee) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event) {
			Object object = event.getSource();
			// Only a close of this frame is forwarded.
			if ( object == adaptee)adaptee.FrameLogin_WindowClosing(event);
		}
	}

	static class SymMouse extends MouseAdapter {
		FrameLogin adaptee;
		
		SymMouse(FrameLogin adaptee) {
			this.adaptee = adaptee;
		}
		public void mouseClicked(MouseEvent event) {
			Object object = event.getSource();
			if ( object == adaptee.buttonOK)adaptee.buttonOK_MouseClicked();
		}
	}

	static class SymKeyboard extends KeyAdapter {
		FrameLogin adaptee;
		
		SymKeyboard(FrameLogin adaptee) {
			this.adaptee = adaptee;
		}
		public void keyPressed(KeyEvent event) {
			// Both keys are tested independently; events come from every field and from the
			// button.
			if (event.getKeyCode() == KeyEvent.VK_ENTER) adaptee.buttonOK_keyPressed(event);
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) adaptee.buttonCancel_keyPressed(event);
		}
	}
}
