/*
 * Dialog that asks a new user twice for an encryption passphrase, where blank means unencrypted,
 * and signals the result to another thread through pipeOut. OK compares the two entries. A
 * mismatch shows a message in the instruction labels and keeps the dialog open. A match writes
 * 0x01, hides the dialog and leaves the text in passPhrase1 and passPhrase2. Cancel, Escape and
 * window closing all go through buttonCancel_MouseClicked, which nulls both values, sets cancel
 * and writes 0. Each showing re-centres the dialog, restores the instructions, empties the fields
 * and clears cancel.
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

public class FrameNewUser
     extends Frame
{
    final int WIDTH=468;
    final int HEIGTH=180;
    String passPhrase1;
    String passPhrase2;
    /**
     * Must be assigned before any OK, cancel or close event, because those handlers write one char
     * to it.
     */
    PipedWriter pipeOut;
    PipedReader pipeIn;
// Set when the dialog is cancelled, e.g. with the ESC key
    boolean cancel;
  
    Applet m_applet;

    /**
     * Lets addNotify shift the components by the insets only once.
     */
    boolean fComponentsAdjusted = false;

	Panel panel1 = new Panel();
	Label label1 = new Label();
	Label label2 = new Label();
	Label label3 = new Label();
	Label label4 = new Label();
	Label label5 = new Label();
	TextField textFieldPassPhrase1 = new TextField();
	TextField textFieldPassPhrase2 = new TextField();
	Button buttonOK = new Button();
	Button buttonCancel = new Button();

    public FrameNewUser() {
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(422,180);
		setVisible(false);
		panel1.setLayout(null);
		add(panel1);
		panel1.setBounds(0,0,422,140);
		label3.setText("Enter pass phrase for encryption");
		panel1.add(label3);
		label3.setBounds(12,14,400,14);
		label4.setText("or leave blank for unencrypted:");
		panel1.add(label4);
		label4.setBounds(12,28,400,14);
		label5.setText("");
		panel1.add(label5);
		label5.setBounds(12,42,400,14);

		label1.setText("Enter pass phrase:");
		panel1.add(label1);
		label1.setBounds(12,72,120,24);
		textFieldPassPhrase1.setEchoChar('*');
		textFieldPassPhrase1.setText("");
		textFieldPassPhrase1.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR));
		textFieldPassPhrase1.setEchoChar('*');
		panel1.add(textFieldPassPhrase1);
		textFieldPassPhrase1.setBounds(136,72,176,24);
		label2.setText("Confirm pass phrase:");
		panel1.add(label2);
		label2.setBounds(12,96,120,24);
		textFieldPassPhrase2.setEchoChar('*');
		panel1.add(textFieldPassPhrase2);
		textFieldPassPhrase2.setText("");
		textFieldPassPhrase2.setBounds(136,96,176,24);
		buttonOK.setLabel("");
		add(buttonOK);
		buttonOK.setBounds(12,140,80,24);
		buttonCancel.setLabel("");
		add(buttonCancel);
		buttonCancel.setBounds(232,140,80,24);
		setTitle("");
		SymWindow aSymWindow = new SymWindow(this);
		this.addWindowListener(aSymWindow);
		SymMouse aSymMouse = new SymMouse(this);
		buttonOK.addMouseListener(aSymMouse);
		buttonCancel.addMouseListener(aSymMouse);
		SymKeyboard aSymKeyboard = new SymKeyboard(this);
		textFieldPassPhrase1.addKeyListener(aSymKeyboard);
		textFieldPassPhrase2.addKeyListener(aSymKeyboard);
		buttonOK.addKeyListener(aSymKeyboard);
		buttonCancel.addKeyListener(aSymKeyboard);

		label1.setText(NifUtil.str("MSG_NEWUSER_PASSPHRASE1"));
		label2.setText(NifUtil.str("MSG_NEWUSER_PASSPHRASE2"));
		buttonOK.setLabel(NifUtil.str("MSG_OK"));
		buttonCancel.setLabel(NifUtil.str("MSG_CANCEL"));
		setTitle(NifUtil.str("MSG_NEWUSER_TITLE"));

	}

	public FrameNewUser(Applet applet) 
	{
		this();
	       	m_applet = applet;

	}

	public FrameNewUser(String title)
	{
		this();
		setTitle(title);
	}


    /**
     * Grows the frame by the insets read after peer creation and moves each direct child by them:
     * with top 22, panel1 moves from y 0 to 22 and the buttons from 140 to 162.
     */
    public void addNotify()
	{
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
		// 	 1. 	Collect user information


		passPhrase1 = textFieldPassPhrase1.getText();
        // Null becomes "" so equals can compare; two blank entries match and are accepted as the
        // unencrypted choice.
        if (passPhrase1 == null) passPhrase1 = "";
		passPhrase2 = textFieldPassPhrase2.getText();
        if (passPhrase2 == null) passPhrase2 = "";
		if (!passPhrase1.equals(passPhrase2)) 
		{
          // The mismatch text replaces the three instruction lines; setVisible(true) restores them
          // the next time the dialog is shown.
          label3.setText(NifUtil.str("MSG_NEWUSER_PASSPHRASE_MISMATCH"));
          label4.setText("");
          label5.setText("");
          return;
		}

		cancel = false;
        char []cdata1=new char[1];
        cdata1[0]=0x01;
        try {
          pipeOut.write(cdata1,0,1);
        } catch ( IOException e) {}
		setVisible(false);
	}

	void buttonCancel_MouseClicked()
	{
		// 	 1. 	pretend that nothing was collected
		passPhrase1 = null;
		passPhrase2 = null;
		cancel = true;;
        char []cdata2=new char[1];
        cdata2[0]=0;
        try {
          // Writes 0 on every call, whether or not the dialog is currently shown.
          pipeOut.write(cdata2,0,1);
        } catch ( IOException e) {;}
		setVisible(false);
	}

   public void setVisible(boolean b) 
   {
      if (b) 
	  {
		  Dimension inner  = getToolkit().getScreenSize();
		  setLocation(inner.width/2-WIDTH/2,inner.height/2 - 2);
          // Clears any earlier mismatch message and the previous entries on each showing.
          label3.setText(NifUtil.str("MSG_NEWUSER_PASSPHRASEA"));
          label4.setText(NifUtil.str("MSG_NEWUSER_PASSPHRASEB"));
          label5.setText(NifUtil.str("MSG_NEWUSER_PASSPHRASEC"));
          textFieldPassPhrase1.setText("");
          textFieldPassPhrase2.setText("");
	  cancel = false;
	  }
	
      super.setVisible(b);
   }
 
    void voidPassWord() {
	  // Leaves both values as "", the same state an accepted blank passphrase produces.
	  passPhrase1 = "";  passPhrase2 = "";
	  }

  	void buttonOK_keyPressed(KeyEvent event)
	{
		buttonOK_MouseClicked();
	}

  	void buttonCancel_keyPressed(KeyEvent event)
	{
		buttonCancel_MouseClicked();
	}
  	void FrameNewUser_WindowClosing(WindowEvent event) 
	{
		// Closing the window counts as a cancel and sends the 0 byte.
		buttonCancel_MouseClicked();
	}

	static class SymWindow extends WindowAdapter {
		FrameNewUser adaptee;
		
		SymWindow(FrameNewUser adaptee) {
			this.adaptee = adaptee;
		}
		public void windowClosing(WindowEvent event) {
			Object object = event.getSource();
			if (object == adaptee) adaptee.FrameNewUser_WindowClosing(event);
		}
	}

	static class SymMouse extends MouseAdapter {
		FrameNewUser adaptee;
		SymMouse(FrameNewUser adaptee) {
			this.adaptee = adaptee;
		}
		public void mouseClicked(MouseEvent event) {
			Object object = event.getSource();
			// The event's source can only be one of the two buttons, so at most one handler runs.
			if (object == adaptee.buttonOK)adaptee.buttonOK_MouseClicked();
      if (object == adaptee.buttonCancel)adaptee.buttonCancel_MouseClicked();
		}
	}

	static class SymKeyboard extends KeyAdapter {
		FrameNewUser adaptee;
		
		SymKeyboard (FrameNewUser adaptee) {
			this.adaptee = adaptee;
		}
		public void keyPressed(KeyEvent event) {
			// Enter accepts and Escape cancels from either field or from either button.
			if (event.getKeyCode() == KeyEvent.VK_ENTER) adaptee.buttonOK_keyPressed(event);
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) adaptee.buttonCancel_keyPressed(event);
		}
	}
}
