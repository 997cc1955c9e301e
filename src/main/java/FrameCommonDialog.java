/*
 * An AWT window that asks for one or two text values for a create or rename action on a tree, then
 * starts a background thread to carry it out. The caller sets m_Label1/m_Edit1, and optionally
 * m_Label2/m_Edit2, before calling setVisible(true), which lays out the controls with fixed bounds
 * on every show. Mouse clicks and the Enter and Escape keys go through the nested adapters to the
 * OK and Cancel handlers. OK, Cancel and the window's close box each hide the window and call
 * enableSelectiveButtons on the tree.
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
import java.io.PipedReader;
import java.io.PipedWriter;

// create / rename dialog

public class FrameCommonDialog extends Frame
{
	/**
	 * Only WIDTH is read, for horizontal centering in setVisible; the size actually set there is
	 * 323 by 109.
	 */
	final int WIDTH = 368;
	final int HEIGTH = 156;

	String m_Label1, m_Label2;
	String m_Edit1, m_Edit2;
	/**
	 * Action code read by buttonOK_MouseClicked: 1 creates a folder, 2 renames a folder, 3 renames
	 * a file; any other value only hides the window.
	 */
	int m_Func;
	TreeControl m_tree;
	PipedWriter pipeOut;
	PipedReader pipeIn;

	/**
	 * Set after the first addNotify so the insets shift is applied only once.
	 */
	boolean fComponentsAdjusted = false;
	Panel panel1;
	Label label1;
	Label label2;
	TextField textFieldEdit1;
	TextField textFieldEdit2;
	Button buttonOK;
	Button buttonCancel;

	void FrameCommonDialog_WindowClosing(WindowEvent event)
	{
		setVisible(false);
		m_tree.enableSelectiveButtons();
	}


public FrameCommonDialog()
{
	panel1 = new Panel();
	label1 = new Label();
	label2 = new Label();
	textFieldEdit1 = new TextField();
	textFieldEdit2 = new TextField();
	buttonOK = new Button();
	buttonCancel = new Button();

	addWindowListener (new SymWindow(this));

	SymMouse aSymMouse = new SymMouse(this);
	buttonOK.addMouseListener(aSymMouse);
	buttonCancel.addMouseListener(aSymMouse);
	SymKeyboard aSymKey = new SymKeyboard(this);
	textFieldEdit1.addKeyListener(aSymKey);
	textFieldEdit2.addKeyListener(aSymKey);
	buttonOK.addKeyListener(aSymKey);
	buttonCancel.addKeyListener(aSymKey);

	m_Label1 = "";
	m_Edit1 = "";
	m_Label2 = "";
	m_Edit2 = "";
}


public FrameCommonDialog(String title, int f, TreeControl t)
{
	this();
	setTitle(title);
	m_Func = f;
	m_tree = t;
}


public void addNotify()
{
	// Record the size of the window prior to calling parents addNotify.
	Dimension size = getSize();
	// The size is read before the peer exists because insets are only known after super.addNotify.
	// The frame then grows by the insets and each child moves by left/top, e.g. insets 4 and 23
	// move a control at (0,0) to (4,23).
	super.addNotify();

	if (fComponentsAdjusted)
		return;
	// Adjust components according to the insets
	Insets insets = getInsets();
	setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
	Component components[] = getComponents();

	for (int i = 0; i < components.length; i++)
	{
		Point pos = components[i].getLocation();
		pos.translate(insets.left, insets.top);
		components[i].setLocation(pos);
	}
	fComponentsAdjusted = true;
}

void buttonOK_MouseClicked()
{
	// A blank m_Edit1 after trimming skips every action, but the window still hides.
	m_Edit1 = textFieldEdit1.getText().trim();
	m_Edit2 = textFieldEdit2.getText().trim();
	if (m_Func == 1 && m_Edit1.length() != 0)
	{
		if (Item.m_curitem != null)
		{
	// The chosen work runs on its own thread, so this handler returns at once.
	new MakeFolderThread (m_tree, m_Edit1).start();
		}
		else
		{
			MessageBox.alertBox("CommonDialog", "CreateFolder: m_curitem empty");
		}
	}
	if (m_Func == 2 && m_Edit1.length() != 0)
	{
		if (Item.m_curitem != null)
		{
	// The rename threads get the typed name from m_Edit1 and the value from the read-only field in
	// m_Edit2.
	new RenameFolderThread (m_tree, m_Edit1, m_Edit2).start();
		}
		else
		{
			MessageBox.alertBox("CommonDialog", "FolderRename: m_curitem empty");
		}
	}
	if (m_Func == 3 && m_Edit1.length() != 0)
	{
		if (Item.m_curitem != null)
		{
	new RenameFileThread (m_tree, m_Edit1, m_Edit2).start();
		}
		else
		{
			MessageBox.alertBox("CommonDialog", "FileRename: m_curitem empty");
		}
	}

	m_tree.enableSelectiveButtons();
	setVisible(false);
}

void buttonCancel_MouseClicked()
{
	// Cleared so the next show starts with empty fields unless the caller sets them again.
	m_Edit1 = "";
	m_Edit2 = "";
	m_tree.enableSelectiveButtons();
	setVisible(false);
}

public void setVisible(boolean b)
{
	if (b)
	{
		// The layout is rebuilt on each show; AWT removes a component from its current parent
		// before adding it, so repeated shows do not duplicate controls.
		setLayout(null);

		setBackground(Color.lightGray);
		setSize(323,109);
		// Calls back into this method with false, which only hides the frame while it is rebuilt.
		setVisible(false);
		panel1.setLayout(null);
		add(panel1);
		panel1.setBounds(0,0,323, 106);

		// The second row appears only when m_Label2 is non-empty, and its field cannot be edited.
		if (m_Label2.length() != 0)
		{
			label2.setText(m_Label2);
			label2.setBounds(12,15,79,13);
			panel1.add(label2);

			textFieldEdit2.setText(m_Edit2);
			textFieldEdit2.disable();	// can't type
			textFieldEdit2.setBounds(96,12,213,19);
			panel1.add(textFieldEdit2);
		}

		label1.setText(m_Label1);
		label1.setBounds(12,45,79,13);
		panel1.add(label1);

		textFieldEdit1.setText(m_Edit1);
		textFieldEdit1.setBounds(96,42,213,19);
		panel1.add(textFieldEdit1);

		buttonOK.setLabel(NifUtil.str("MSG_OK"));
		buttonOK.setBackground(Color.lightGray);
		buttonOK.setBounds(134,72,75,19);
		panel1.add(buttonOK);

		buttonCancel.setLabel(NifUtil.str("MSG_CANCEL"));
		buttonCancel.setBackground(Color.lightGray);
		buttonCancel.setBounds(234,72,75,19);
		panel1.add(buttonCancel);

		// Place the dialog near the middle of the screen
		Dimension screenSize = getToolkit().getScreenSize();
		// On a 1024-pixel-wide screen, x is 512 - 184 = 328.
		setLocation(screenSize.width/2 - WIDTH/2, screenSize.height/2 - 2);
	}

	// Show or hide the window.
	super.setVisible(b);
}

public static void main (String args[])
{
}

static class SymWindow extends WindowAdapter
{
	final FrameCommonDialog dialog;
	SymWindow(FrameCommonDialog inDialog)
	{
		dialog = inDialog;
	}

	public void windowClosing(WindowEvent event)
	{
		Object object = event.getSource();
		if (object == dialog) 
			dialog.FrameCommonDialog_WindowClosing(event);
	}
}

static class SymMouse extends MouseAdapter
{
	final FrameCommonDialog dialog;
	public void mouseClicked(MouseEvent event)
	{
    	Object object = event.getSource();
    	if (object == dialog.buttonOK)
        	dialog.buttonOK_MouseClicked();
    	if (object == dialog.buttonCancel)
        	dialog.buttonCancel_MouseClicked();
	}
	SymMouse(FrameCommonDialog inDialog)
	{
    	dialog = inDialog;
	}
}

static class SymKeyboard extends KeyAdapter
{
    final FrameCommonDialog dialog;
    SymKeyboard(FrameCommonDialog inDialog)
    {
        dialog = inDialog;
    }
    public void keyPressed(KeyEvent event)
    {
        // Enter acts as OK and Escape as Cancel in either field and on either button, so Enter
        // pressed on Cancel still runs OK.
        if (event.getKeyCode() == KeyEvent.VK_ENTER)
            dialog.buttonOK_keyPressed(event);
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
            dialog.buttonCancel_keyPressed(event);
    }
}

void buttonOK_keyPressed(KeyEvent event)
{
	buttonOK_MouseClicked();
}

void buttonCancel_keyPressed(KeyEvent event)
{
	buttonCancel_MouseClicked();
}

}
