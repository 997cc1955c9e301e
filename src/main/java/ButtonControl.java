/*
 * Builds and drives a one-row bar of AWT buttons for file and folder actions, held in a Panel that
 * is added to this control. The constructor creates all nine buttons hidden and disabled.
 * enableSelectiveButtons later shows either the file set or the folder set for a selected Item and
 * enables them by that item's ids, and resizeButtons lays them out in six equal slots, with each
 * file button sharing a slot with its folder counterpart. handleEvent routes action events to the
 * shared tree in NifAppView, to FrameCommonDialog, or to login and logout, mostly guarded by the
 * static Item.m_curdoc. The m_enabled flag gates event handling and re-layout while an operation
 * runs, and showPercentage draws a progress bar straight over the same panel.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

public class ButtonControl extends TreeFileControl {
    /**
     * Height in pixels of the button panel and of the strip that showPercentage and hidePercentage
     * repaint; resizeButtons also makes every button this tall.
     */
    static final int BUTTON_BAR_HEIGHT = 25;
    static final int BUTTON_BAR_MARGIN = 32;

    // lhs buttons
    public Button m_downloadbutton;
    public Button m_uploadbutton;
    public Button m_deletefilebutton;
    public Button m_renamefilebutton;
    private Button m_deletedirectorybutton;
    public Button m_createdirectorybutton;
    public Button m_renamedirectorybutton;
    public Button m_logoutbutton;
    public Button m_refreshbutton;

    /**
     * Both offsets are set back to zero on every setSize call that gets past the zero-size check.
     */
    public int m_offsetx;
    public int m_offsety;

    /**
     * Last non-zero size given to setSize; setBounds passes these stored values back into setSize.
     */
    private int m_image_width = 0;
    private int m_image_height = 0;

    /**
     * False while an operation runs: disableButtons clears it, while enableSelectiveButtons,
     * showLoginButton and the logout and refresh handlers set it again; handleEvent and setBounds
     * do nothing of their own while it is false.
     */
    boolean m_enabled = true;
    private Item m_mouseHit;
    private int m_activation_type;
    static FrameDownload m_download = null;

    /** actual button control */
    Panel m_buttons = new Panel();

    // logout user and reset dialog
    public void logoutUser(boolean bReconnect) {
        // The flag is passed straight through: the logout button passes true, and the refresh
        // button passes false and then starts a relogin.
        NifAppView.m_tree.treeLogoutUser(bReconnect);
    }

    public void initalise() {
	// A 10-point plain Dialog font is set only when no font is set yet, so an existing font is
	// kept.
	if (getFont() == null) {
	    Font font = new Font("Dialog", Font.PLAIN, 10);
	    if (font != null) {
		setFont(font);
	    }
	}
	draw();
    }

    /** draw progress bar on button control */
    public void showPercentage(String fmt, int percentage) {

        /** position of the percentage placeholder */
        int match = fmt.indexOf("%1");

        /** produce percentage string */
        String tmp = fmt.substring(0,match);
        // Replaces the first "%1" in fmt with the number, e.g. fmt "Sent %1%" with 42 gives "Sent
        // " + 42 + "%" = "Sent 42%"; fmt must contain "%1".
        tmp += percentage;
        tmp += fmt.substring(match+2);

        // The bar is sized from the button panel, not from this control.
        int dx = m_buttons.getSize().width;
        int dy = m_buttons.getSize().height;

        Graphics g = m_buttons.getGraphics();

        // The bar takes 60% of the height and 90% of the width, centred; for a 600 x 25 panel,
        // hbar = 15, wbar = 540, x1bar = 30, y1bar = 5.
        int hbar = (dy * 60) / 100;
        int wbar = (dx * 90) / 100;

        int x1bar = (dx -wbar) / 2;
        int y1bar = (dy -hbar) / 2;

        int x2bar = wbar;
        int y2bar = hbar;

        // At 0 or 1 percent the whole strip is repainted grey and a black frame one pixel larger
        // on each side is drawn, so a new run starts clean; later calls repaint only the bar
        // inside that frame.
        if (percentage <= 1) {
            g.setColor(Color.gray);
            g.fillRect(0, 0, dx, BUTTON_BAR_HEIGHT);

            g.setColor(Color.black);
            g.fillRect(x1bar-1, y1bar-1, x2bar+2, y2bar+2);
        }

        // Filled width is proportional, e.g. 50 percent of a 540-pixel bar gives 270; integer
        // division rounds down.
        int xcrb = (percentage * x2bar) / 100;

        g.setColor(NifAppView.m_highColour);
        g.fillRect(x1bar, y1bar, xcrb, y2bar);

        // The unfilled remainder is painted in the background colour, so a smaller percentage than
        // the last one also shows correctly.
        g.setColor(NifAppView.m_bgColour);
        g.fillRect(x1bar + xcrb, y1bar, x2bar - xcrb, y2bar);

        /** draw string */
        g.setColor(NifAppView.m_textColour);

        FontMetrics fm = g.getFontMetrics();

        // Text is centred both ways: y moves down by the ascent so the text box sits in the middle
        // of the panel height.
        int x = (dx - fm.stringWidth(tmp)) / 2;
        int y = ((dy - fm.getHeight()) / 2) + fm.getAscent();
        g.drawString(tmp, x, y);

        g.finalize();
    }

    void startRelogin() {
        // The label is reset before the thread starts, because showLoginButton may have changed it
        // to the login text.
        m_logoutbutton.setLabel(NifUtil.str("MSG_LOGOUT"));
        new ReloginThread().start();
    }

    /** drawing routines */
    public void draw() {
        refresh();
    }

    // horizontal buttons control
    public ButtonControl(Applet app) {
        super(app);

        m_logoutbutton = new Button(NifUtil.str("MSG_LOGOUT"));
        m_refreshbutton = new Button(NifUtil.str("MSG_REFRESH"));
        m_downloadbutton = new Button(NifUtil.str("MSG_DOWNLOAD"));
        m_uploadbutton = new Button(NifUtil.str("MSG_UPLOAD"));
        m_deletefilebutton = new Button(NifUtil.str("MSG_DELETE_FILE"));
        m_deletedirectorybutton = new Button(NifUtil.str("MSG_DELETE_FOLDER"));
        m_renamefilebutton = new Button(NifUtil.str("MSG_RENAME_FILE"));
        m_renamedirectorybutton = new Button(NifUtil.str("MSG_RENAME_FOLDER"));
        m_createdirectorybutton = new Button(NifUtil.str("MSG_CREATE_FOLDER"));

        final int dbutton_y = 0;
        int dbutton_x = 0;
        int dbutton_w = 0;
        // Buttons start 22 pixels tall; resizeButtons later gives them the full BUTTON_BAR_HEIGHT.
        int dbutton_h = 22;

        // Initial layout uses the applet's bounds at construction time; resizeButtons repeats it
        // with the applet's current width.
        Rectangle anchor = app.getBounds();

        // total window
        /** draw buttons from left */
        dbutton_x = 0;
        // Six slots of equal width, e.g. 600 pixels gives 100 each; any remainder from the integer
        // division stays empty at the right end.
        dbutton_w = anchor.width / 6;
        m_buttons.setSize(anchor.width, BUTTON_BAR_HEIGHT);

        // Slots from the left: logout, refresh, download/upload, delete file/folder, rename
        // file/folder, create folder; each pair overlaps because only one of the pair is visible
        // at a time.
        m_logoutbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_refreshbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_downloadbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        m_uploadbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_deletefilebutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        m_deletedirectorybutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_renamefilebutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        m_renamedirectorybutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_createdirectorybutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);

        // Every button starts hidden and disabled; nothing shows until enableSelectiveButtons or
        // showLoginButton runs.
        m_logoutbutton.setVisible(false);
        m_logoutbutton.setEnabled(false);
        m_buttons.add(m_logoutbutton);

        m_refreshbutton.setVisible(false);
        m_refreshbutton.setEnabled(false);
        m_buttons.add(m_refreshbutton);

        m_downloadbutton.setVisible(false);
        m_downloadbutton.setEnabled(false);
        m_buttons.add(m_downloadbutton);

        m_uploadbutton.setVisible(false);
        m_uploadbutton.setEnabled(false);
        m_buttons.add(m_uploadbutton);

        m_deletefilebutton.setVisible(false);
        m_deletefilebutton.setEnabled(false);
        m_buttons.add(m_deletefilebutton);

        m_deletedirectorybutton.setVisible(false);
        m_deletedirectorybutton.setEnabled(false);
        m_buttons.add(m_deletedirectorybutton);

        m_renamefilebutton.setVisible(false);
        m_renamefilebutton.setEnabled(false);
        m_buttons.add(m_renamefilebutton);

        m_renamedirectorybutton.setVisible(false);
        m_renamedirectorybutton.setEnabled(false);
        m_buttons.add(m_renamedirectorybutton);

        m_createdirectorybutton.setVisible(false);
        m_createdirectorybutton.setEnabled(false);
        m_buttons.add(m_createdirectorybutton);

        // With BorderLayout and no constraint, the button panel goes into the center region and
        // fills this control.
        setLayout(new BorderLayout(0, 0));
        add(m_buttons);

        m_activation_type = 0;
        setBackground(NifAppView.m_bgColour);
    }

    /**
     * Paints nothing itself; the buttons draw themselves, and the progress bar is drawn directly
     * on the panel's graphics.
     */
    public void paint(Graphics g) {
    }

    // user validates after login
    public void startLogin() {
        // Same label reset as startRelogin; the button keeps acting as the login/logout toggle
        // checked in handleEvent.
        m_logoutbutton.setLabel(NifUtil.str("MSG_LOGOUT"));
        new LoginThread().start();
    }

    public void hidePercentage() {
        int dx = m_buttons.getSize().width;
        Graphics g = m_buttons.getGraphics();
        // getGraphics gives null while the panel is not displayable, in which case nothing is
        // cleared.
        if (g != null) {
            g.setColor(NifAppView.m_bgColour);
            g.fillRect(0, 0, dx, BUTTON_BAR_HEIGHT);
            g.finalize();
        }
    }

    public void showBusyCursor(boolean bshow) {
    }

    // showCurrentSelection: show selected file/directory
    public void enableSelectiveButtons(Item item) {
        // get info from item
        NIDIO nidio = new NIDIO();
        // Only the item's parent id, id and file flag are copied, and the enable rules below read
        // them from this NIDIO object.
        nidio.m_curpid = item.m_pid;
        nidio.m_curid = item.m_id;
        nidio.m_isFile = item.m_isFile;

        // Logout and refresh are shown for any selected item, file or folder.
        m_logoutbutton.setVisible(true);

        m_refreshbutton.setVisible(true);

        if (nidio.m_isFile == false) {
            // directory

            // file items
            m_downloadbutton.setVisible(false);
            // For a folder, the file-only buttons are hidden and disabled and the folder buttons
            // are shown; which folder buttons are enabled depends on the ids below.
            m_deletefilebutton.setVisible(false);
            m_renamefilebutton.setVisible(false);

            // directory items
            m_uploadbutton.setVisible(true);
            m_deletedirectorybutton.setVisible(true);
            m_createdirectorybutton.setVisible(true);
            m_renamedirectorybutton.setVisible(true);

            // file items
            m_downloadbutton.setEnabled(false);
            m_deletefilebutton.setEnabled(false);
            m_renamefilebutton.setEnabled(false);

            // directory items
            if (nidio.m_curid == 0) {
                // applet not rooted so disable all directory items
                m_uploadbutton.setEnabled(false);
                m_deletedirectorybutton.setEnabled(false);
                m_createdirectorybutton.setEnabled(false);
                m_renamedirectorybutton.setEnabled(false);
            } else if ((nidio.m_curid == 1) || (nidio.m_curpid == 0)) {
                // applet rooted so disable 'delete & rename' folder
                m_uploadbutton.setEnabled(true);
                // Here upload and create stay available but delete and rename are off, e.g. an
                // item with m_curid 1, or one whose parent id is 0.
                m_deletedirectorybutton.setEnabled(false);
                m_createdirectorybutton.setEnabled(true);
                m_renamedirectorybutton.setEnabled(false); // must be
                // disabled
            } else {
                // all buttons enabled
                m_uploadbutton.setEnabled(true);

		// Items that are not FolderItem can always be deleted; a FolderItem can be deleted only
		// when isEmptyNoFiles reports true.
		if (!(item instanceof FolderItem)) {
                    /** never empty, always allow delete */
		    m_deletedirectorybutton.setEnabled(true);
		}
		else if (!((FolderItem)item).isEmptyNoFiles()) {
		    m_deletedirectorybutton.setEnabled(false);	
		}
		else {
		    m_deletedirectorybutton.setEnabled(true);	
		}

                m_createdirectorybutton.setEnabled(true);
                m_renamedirectorybutton.setEnabled(true);
            }


        } else {
            // file

            // file items
            m_downloadbutton.setVisible(true);
            // For a file, the file buttons are shown and enabled and every folder button is hidden
            // and disabled.
            m_deletefilebutton.setVisible(true);
            m_renamefilebutton.setVisible(true);

            // directory items
            m_uploadbutton.setVisible(false);
            m_deletedirectorybutton.setVisible(false);
            m_createdirectorybutton.setVisible(false);
            m_renamedirectorybutton.setVisible(false);

            m_uploadbutton.setEnabled(false);

            m_downloadbutton.setEnabled(true);
            m_deletefilebutton.setEnabled(true);
            m_renamefilebutton.setEnabled(true);

            m_deletedirectorybutton.setEnabled(false);
            m_createdirectorybutton.setEnabled(false);
            m_renamedirectorybutton.setEnabled(false);
        }

        // Re-layout runs before m_enabled is set, so the buttons that just became visible get
        // their slots.
        resizeButtons();
        m_enabled = true;
    }

    public void disableButtons() {
        // Logout and refresh are left as they are, so the user can still log out while other
        // actions are blocked.
        m_enabled = false;

        m_downloadbutton.setEnabled(false);
        m_deletefilebutton.setEnabled(false);
        m_renamefilebutton.setEnabled(false);
        m_uploadbutton.setEnabled(false);
        m_deletedirectorybutton.setEnabled(false);
        m_createdirectorybutton.setEnabled(false);
        m_renamedirectorybutton.setEnabled(false);
    }

    public void setSize(int width, int height) {
        // Zero sizes are ignored; otherwise the values are only recorded, because this override
        // does not call the inherited setSize.
        if (width == 0 || height == 0)
            return;

        if (width != m_image_width || height != m_image_height) {
            m_image_width = width;
            m_image_height = height;
        }
	
        // offset from current image
        m_offsety = (0);
        // Offsets are reset even when the size did not change.
        m_offsetx = (0);
    }

    /** resize buttons in varying windows size */
    public void resizeButtons() {
        /** resize buttons on window resize */

        Dimension newsize;
        // The panel width follows the applet's current width and its height stays fixed at
        // BUTTON_BAR_HEIGHT.
        newsize = new Dimension(m_applet.getSize().width, BUTTON_BAR_HEIGHT);
        m_buttons.setSize(newsize);

        int dbutton_y = 0;
        int dbutton_x = 0;
        int dbutton_w = 0;
        int dbutton_h = newsize.height;

        // total window
        /** draw buttons from left */
        dbutton_x = 0;
        // Same six-slot split as the constructor, recomputed from the current applet width.
        dbutton_w = m_applet.getSize().width / 6;

        dbutton_y = 0;
        dbutton_h = newsize.height;
        m_logoutbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_refreshbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_downloadbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        m_uploadbutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_deletefilebutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        m_deletedirectorybutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_renamefilebutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        m_renamedirectorybutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
        dbutton_x = dbutton_x + dbutton_w;

        m_createdirectorybutton.setBounds(dbutton_x, dbutton_y, dbutton_w, dbutton_h);
    }

    void showStatus(String status) {
        // Forwards to the applet's status line.
        m_applet.showStatus(status);
    }

    public void refresh() {
        // Redraws at once through update with this control's current graphics, without waiting for
        // a repaint request.
        update(getGraphics());
    }

    // hide all buttons in button control
    public void hideButtons() {
        // Hides all nine buttons, logout and refresh included; setBounds calls this, so a new
        // layout shows no buttons until another call makes them visible.
        m_downloadbutton.setVisible(false);
        m_deletefilebutton.setVisible(false);
        m_renamefilebutton.setVisible(false);
        m_uploadbutton.setVisible(false);
        m_deletedirectorybutton.setVisible(false);
        m_createdirectorybutton.setVisible(false);
        m_renamedirectorybutton.setVisible(false);
        m_logoutbutton.setVisible(false);
        m_refreshbutton.setVisible(false);
    }

    /** handle button events */
    public boolean handleEvent(Event event) {
        /** disable options while download thread running */
        if (m_enabled == false) {
            // While disabled, every event goes to the superclass, so no button here acts.
            return super.handleEvent(event);
        }

        // Each branch acts only on ACTION_EVENT for its own button, passes other event kinds up,
        // and returns true once its button is handled.
        if (event.target == m_downloadbutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            /** user selected a file? */
            if (Item.m_curdoc.length() != 0) {
                // The selection is taken and Item.m_curdoc cleared before the download starts, so
                // a second click finds it empty and only shows the alert.
                String document = Item.m_curdoc;
                Item.m_curdoc = "";

                // Buttons are disabled before the download thread starts, so handleEvent ignores
                // clicks until they are enabled again.
                disableButtons();
                FrameDownload download = new FrameDownload(document, 0, NifAppView.m_tree);
                NifAppView.m_tree.startDownloadThread(download);
            } else {
                MessageBox.alertBox("FrameDownload(document, 0," + " this): ", "Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_uploadbutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            /** user selected a file? */
            if (Item.m_curdoc.length() != 0) {
                // Unlike download, upload leaves Item.m_curdoc set and only checks that it is
                // non-empty.
                disableButtons();
                NifAppView.m_tree.startUploadFileThread();
            } else {
                MessageBox.alertBox("FrameDownload(document, 1, this): ", "Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_deletefilebutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            // delete file thread takes care of disabling buttons
            if (Item.m_curdoc.length() != 0) {
                // Item.m_curdoc is not cleared here; DeleteFileThread clears it after the user
                // confirms.
                NifAppView.m_tree.startDeleteFileThread();
            } else {
                MessageBox.alertBox("NIDIO_FileDelete(): ", "Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_renamefilebutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            if (Item.m_curdoc.length() != 0) {
                // The current name goes into both edit fields of the rename dialog, which is built
                // with 3 as its second argument.
                String document = Item.m_curdoc;
                Item.m_curdoc = "";

                FrameCommonDialog d = new FrameCommonDialog(NifUtil.str("MSG_RENAME_FILE_TITLE"),
                        3, NifAppView.m_tree);
                d.m_Label1 = NifUtil.str("MSG_NEW_NAME");
                d.m_Edit1 = document;
                d.m_Label2 = NifUtil.str("MSG_OLD_NAME");
                d.m_Edit2 = document;

                // Buttons are disabled before the dialog is shown, so nothing else can start while
                // it is open.
                disableButtons();
                m_renamefilebutton.setEnabled(false);

                d.setVisible(true);
            } else {
                MessageBox.alertBox("FrameCommonDialog: ", "Rename File: Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_deletedirectorybutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            if (Item.m_curdoc.length() != 0) {
                // As with file delete, Item.m_curdoc stays set until DeleteFolderThread clears it.
                NifAppView.m_tree.startDeleteFolderThread(); // takes care
                // of disabling button
            } else {
                MessageBox.alertBox("NIDIO_DirectoryDelete(): ", "Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_createdirectorybutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            /** user selected a dir? */
            if (Item.m_curdoc.length() != 0) {
                // The selection is cleared without being kept, and the dialog is built with 1 as
                // its second argument and a default new-folder name.
                Item.m_curdoc = "";

                FrameCommonDialog d = new FrameCommonDialog(NifUtil.str("MSG_CREATE_FOLDER_TITLE"),
                        1, NifAppView.m_tree);
                d.m_Label1 = NifUtil.str("MSG_CREATE_FOLDER_NAME");
                d.m_Edit1 = NifUtil.str("MSG_CREATE_FOLDER_NEW");

                // Only the create button is disabled; m_enabled stays true, so the other buttons
                // still respond while the dialog is open.
                m_createdirectorybutton.setEnabled(false);
                d.setVisible(true);
            } else {
                MessageBox.alertBox("FrameCommonDialog: ", "Create Folder: Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_renamedirectorybutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            if (Item.m_curdoc.length() != 0) {
                // Same rename flow as for files, but with 2 as the dialog's second argument, and
                // only the rename-folder button is disabled.
                String document = Item.m_curdoc;
                Item.m_curdoc = "";

                FrameCommonDialog d = new FrameCommonDialog(NifUtil.str("MSG_RENAME_FOLDER_TITLE"),
                        2, NifAppView.m_tree);
                d.m_Label1 = NifUtil.str("MSG_NEW_NAME");
                d.m_Edit1 = document;
                d.m_Label2 = NifUtil.str("MSG_OLD_NAME");
                d.m_Edit2 = document;

                m_renamedirectorybutton.setEnabled(false);

                d.setVisible(true);
            } else {
                MessageBox.alertBox("FrameCommonDialog: ", "Rename Folder: Item.m_curdoc empty");
            }
            return true;
        }

        if (event.target == m_logoutbutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            // The button acts as a toggle: when NifAppView.bLoggedIn is false it starts a login,
            // otherwise it logs out and calls voidPassWord.
            if (NifAppView.bLoggedIn == false) {
                startLogin();
            } else {
                logoutUser(true);
                NifAppView.voidPassWord();
                m_enabled = true;
            }

            return true;
        }

        if (event.target == m_refreshbutton) {
            /** only on button action */
            if (event.id != Event.ACTION_EVENT) {
                return super.handleEvent(event);
            }

            // Refresh does nothing unless logged in; if logged in it logs out with false,
            // re-enables handling and starts a relogin thread.
            if (NifAppView.bLoggedIn) {
                logoutUser(false);

                m_enabled = true;

                startRelogin();

            }
            return true;
        }

        // Events from other targets go to the superclass unchanged.
        return super.handleEvent(event);
    }

    public void setBounds(int x, int y, int width, int height) {
        // While m_enabled is false, bounds changes are ignored entirely, so the control keeps its
        // old size and layout.
        if (!m_enabled)
            return; // wait for download thread to finish

        /** set image size from new bounding box */
        super.setBounds(x, y, width, height);
        // Passes the stored image size back into setSize, which leaves it unchanged and resets the
        // offsets.
        setSize(m_image_width, m_image_height);

        // Every bounds change hides all buttons before redrawing.
        hideButtons();
        /** redraw image */
        update(getGraphics());
    }

    public void showLoginButton() {
        // The logout button is turned into an enabled login button, and m_enabled is set so
        // handleEvent reaches the toggle.
        m_logoutbutton.setLabel(NifUtil.str("MSG_LOGIN"));
        m_logoutbutton.setEnabled(true);
        m_logoutbutton.setVisible(true);
        m_enabled = true;
    }
}
