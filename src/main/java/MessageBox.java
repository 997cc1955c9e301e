/*
 * Shows an AWT dialog with one message and an OK button, OK/Cancel, or Yes/No, and hands the
 * answer back through a pipe. The static askYesNo and alertBox build the box, connect a
 * PipedWriter to a PipedReader, show the box, then block reading one char. Every answer path
 * (button click, Enter, Escape, window close) writes one char to pipeOut and hides the box, which
 * releases that read. The button and key handlers also set m_result first. The pipe is created
 * before setVisible(true) because the handlers write to pipeOut. setVisible lays out the controls
 * on each showing and picks the button labels from m_Func.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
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

public class MessageBox extends Frame {

	final int WIDTH = 368;

	final int HEIGTH = 156;

	static final int MB_OK = 0;
	static final int MB_OKCANCEL = 1;
    static final int MB_YESNO = 2;
	/**
	 * The initial value of m_result, so closing the window without choosing leaves the answer as
	 * cancel.
	 */
	static final int MB_CANCEL = -1;

    String m_Label1;
    int m_Func;
    /**
     * Stays MB_CANCEL unless OK/Yes is chosen by click or Enter. askYesNo treats any value but
     * MB_OK as No.
     */
    int m_result = MB_CANCEL;

    /**
     * Assigned only by askYesNo or alertBox. Each handler writes one char here to wake the thread
     * blocked on pipeIn.
     */
    PipedWriter pipeOut;
    PipedReader pipeIn;



	/**
	 * Field initializers for buttonOK and buttonCancel run before this body, even though they are
	 * declared further down, so the buttons exist here. The three-argument constructor calls this
	 * one first, so both kinds of box get the same listeners.
	 */
	public MessageBox() {
		addWindowListener(new SymWindow(this));
		SymMouse aSymMouse = new SymMouse(this);
		buttonOK.addMouseListener(aSymMouse);
		buttonCancel.addMouseListener(aSymMouse);
		SymKeyboard aSymKey = new SymKeyboard(this);
		addKeyListener(aSymKey);
		buttonOK.addKeyListener(aSymKey);
		buttonCancel.addKeyListener(aSymKey);
        m_Label1 = "";

	}

    public MessageBox(String theTitle, String theLabel, int theFunc) {
		this();
		setTitle(theTitle);
        m_Label1 = theLabel;
        m_Func = theFunc;
	}

	/* Used to addjust the frame size when first opened */
	boolean fComponentsAdjusted = false;
	/**
	 * Runs once the peer exists. The size read before super.addNotify is treated as the client
	 * area, so the frame grows by its insets and each child moves by the top-left inset. For
	 * example, insets left 4 and top 23 move a child at (12,25) to (16,48). The flag stops a
	 * second addNotify from shifting everything again.
	 */
	public void addNotify() {
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		super.addNotify();

		if (fComponentsAdjusted) {
			return;
		}
		// Adjust components according to the insets
		Insets insets = getInsets();
		setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	/**
	 * Sets the result before writing the wake-up char, so the thread blocked in askYesNo sees
	 * MB_OK once read returns. A failed write is ignored, and the box is still hidden.
	 */
	void buttonOK_MouseClicked(MouseEvent event) {
        m_result = MB_OK;
        char[] c = new char[1];
        try {
            c[0] = 0;
            pipeOut.write(c, 0, 1);
        } catch (java.io.IOException e) {
        }
        this.setVisible(false);
	}

	/**
	 * Leaves m_result untouched, so closing the window answers like Cancel unless OK was chosen
	 * before.
	 */
	void MessageBox_WindowClosing(WindowEvent event) {
        try {
            char[] c = new char[1];
            c[0] = 0;
            pipeOut.write(c, 0, 1);
        } catch (java.io.IOException e) {
        }
        this.setVisible(false);
    }

	void buttonCancel_MouseClicked(MouseEvent event) {
        m_result  = MB_CANCEL;
        try {
            char[] c = new char[1];
            c[0] = 0;
            pipeOut.write(c, 0, 1);
        } catch (java.io.IOException e) {
        }


        this.setVisible(false);

	}

	/**
	 * Each showing rebuilds the layout: the frame is hidden first, then panel1, the label and the
	 * buttons get fixed bounds. For MB_OK the Cancel button is hidden, disabled and never added.
	 * Yes/No and OK/Cancel share the same two buttons, with labels from NifUtil.str.
	 */
	public void setVisible(boolean b) {
		if (b) {
			setLayout(null);
			setBackground(Color.lightGray);
			setSize(483, 109);
			setVisible(false);
			panel1.setLayout(null);
			add(panel1);
			panel1.setBounds(0, 0, 483, 106);
			label1.setText(m_Label1);
			label1.setBounds(12, 25, 440, 13);
			panel1.add(label1);

            if (m_Func == MB_YESNO)
               buttonOK.setLabel(NifUtil.str("MSG_YES"));
            else
                buttonOK.setLabel(NifUtil.str("MSG_OK"));
            buttonOK.setBackground(Color.lightGray);
			buttonOK.setBounds(234, 72, 75, 19);
			panel1.add(buttonOK);

            if (m_Func == MB_OK) {
                buttonCancel.setVisible(false);
                buttonCancel.setEnabled(false);
            } else {
                if (m_Func == MB_YESNO)
                    buttonCancel.setLabel(NifUtil.str("MSG_NO"));
                else
                    buttonCancel.setLabel(NifUtil.str("MSG_CANCEL"));
			    buttonCancel.setBackground(Color.lightGray);
			    buttonCancel.setBounds(394, 72, 75, 19);
                panel1.add(buttonCancel);
            }


			Dimension screenSize = getToolkit().getScreenSize();
			setLocation(screenSize.width / 2 - WIDTH / 2, screenSize.height / 2 - 2);
		}

		super.setVisible(b);
	}

	/**
	 * Blocks the caller until one char arrives on the pipe, then disposes the box. Returns true
	 * only for MB_OK (Yes), and false for No, Escape, closing, or an IOException on the pipe.
	 */
	static public boolean askYesNo(String theTitle, String prompt) {

        MessageBox msgbox = new MessageBox(theTitle, prompt, MessageBox.MB_YESNO);

        // Create a pipe from a write end into a read end, before the box can be answered
        try {
            msgbox.pipeOut = new PipedWriter();
	        msgbox.pipeIn = new PipedReader(msgbox.pipeOut);
            msgbox.setVisible(true);

            char[] c = new char[1];
            msgbox.pipeIn.read(c, 0, 1);

        msgbox.dispose();
        } catch (java.io.IOException e) {
            return false;
        }

        if (msgbox.m_result == MessageBox.MB_OK)
            return true;
        else
            return false;

	}

	public static void main(String args[]) {
	}


	/**
	 * Reached from SymKeyboard when Enter is pressed on the frame or on either button, so Enter
	 * means OK/Yes even when Cancel has focus.
	 */
	void buttonOK_keyPressed(KeyEvent event) {
		m_result = MB_OK;
        try {
            char[] c = new char[1];
            c[0] = 0;
            pipeOut.write(c, 0, 1);
        } catch (java.io.IOException e) {
        }
        this.setVisible(false);

	}

	void buttonCancel_keyPressed(KeyEvent event) {
		m_result = MB_CANCEL;
        try {
            char[] c = new char[1];
            c[0] = 0;
            pipeOut.write(c, 0, 1);
        } catch (java.io.IOException e) {
        }
        this.setVisible(false);
	}

    /**
     * Waits on the pipe the same way as askYesNo, but with only an OK button and no result
     * returned.
     */
    static public void alertBox(String theTitle, String prompt) {

        MessageBox msgbox = new MessageBox(theTitle, prompt, MessageBox.MB_OK);

        // Create a pipe from a write end into a read end, before the box can be answered
        try {
            msgbox.pipeOut = new PipedWriter();
	        msgbox.pipeIn = new PipedReader(msgbox.pipeOut);
            msgbox.setVisible(true);

            char[] c = new char[1];
            msgbox.pipeIn.read(c, 0, 1);

        msgbox.dispose();
        } catch (java.io.IOException e) {
            return;
        }

    }

	Panel panel1 = new Panel();

	Label label1 = new Label();

	TextField textFieldEdit1 = new TextField();

	Button buttonOK = new Button();

	Button buttonCancel = new Button();

	/**
	 * Registered on the frame and on both buttons. Keys other than Enter and Escape are ignored.
	 */
	class SymKeyboard extends KeyAdapter {
		MessageBox adaptee;

		SymKeyboard(MessageBox adaptee) {
			this.adaptee = adaptee;
		}

		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				adaptee.buttonOK_keyPressed(event);
			} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				adaptee.buttonCancel_keyPressed(event);
			}
		}
	}

	class SymWindow extends WindowAdapter {
		MessageBox adaptee;

		SymWindow(MessageBox adaptee) {
			this.adaptee = adaptee;
		}

		public void windowClosing(WindowEvent event) {
			Object object = event.getSource();
			if (object == MessageBox.this)
				MessageBox_WindowClosing(event);
		}
	}

	class SymMouse extends MouseAdapter {
		MessageBox adaptee;

		public void mouseClicked(MouseEvent event) {
			Object object = event.getSource();
			if (object == buttonOK)
				buttonOK_MouseClicked(event);
			if (object == buttonCancel)
				buttonCancel_MouseClicked(event);
		}

		SymMouse(MessageBox adaptee) {
			this.adaptee = adaptee;
		}
	}

}
