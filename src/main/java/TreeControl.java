import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The folder tree, the left pane. Its items hang below FileControl.m_rootfolder: the root entry
 * (NifAppView.NDRIVE_LOGICAL_FOLDER, id 0), Home below it, and below Home its folders and files by
 * their backslash paths ("Home\docs\a.txt"). The tree draws the folders of each expanded folder
 * indented under it, into an image that paint copies to the screen. The selected item is drawn in
 * DRAW_HIGHLIGHT mode, which makes it Item.m_curdoc and Item.m_curitem for the buttons.
 */
public class TreeControl extends TreeFileControl
{
    static final int INDENT = 16;   // how far a level of folders is moved right
    static final String FOLDER_ICONS = "folderclosed.gif,folderopened.gif";
    static final String FILE_ICON = "file.gif";
    static final String BAD_NAME_CHARS = "\\/:*?\"<>|";

    /** The icons by name, each loaded once from the jar; NIDApplet waits for them all. */
    public static Hashtable m_imageList = new Hashtable();

    private FileControl m_file;
    // A folder chosen in the tree, or the item chosen in the file view
    private Item m_selected;
    // The folders drawn at the last draw, the ones a click can hit
    private Vector m_visible = new Vector();
    private Image m_image;

    public TreeControl(Applet applet)
    {
        super(applet);
        setBackground(NifAppView.m_bgColour);
    }

    // ===========================================================================================
    // The items
    // ===========================================================================================

    /**
     * Adds the item that entry names, "path;closedIcon,openIcon;", to the folder of its path below
     * FileControl.m_rootfolder, if that folder is there. The path is all before the icons, so a
     * name may hold a ';'.
     */
    public static void addItem(String entry, Applet applet, boolean expanded, int id, boolean isFile,
                               int pid, int size, int date)
    {
        int end = entry.lastIndexOf(';');
        int iconsAt = entry.lastIndexOf(';', end - 1);
        String path = entry.substring(0, iconsAt);
        String[] icons = entry.substring(iconsAt + 1, end).split(",");

        int cut = path.lastIndexOf('\\');
        Item parent = (cut < 0) ? FileControl.m_rootfolder : findItem(FileControl.m_rootfolder, path.substring(0, cut));
        if (!(parent instanceof FolderItem))
            return;

        String title = path.substring(cut + 1);
        Item item;
        if (isFile)
        {
            item = new Item(title);
            item.m_isFile = true;
            // a double click in the file view downloads an item that has a document
            item.setDocument(path);
        }
        else
        {
            FolderItem folder = new FolderItem(title);
            folder.expand(expanded);
            item = folder;
        }
        item.m_icon = loadImage(icons[0]);
        item.m_highlightIcon = loadImage(icons[icons.length - 1]);
        item.m_id = id;
        item.m_pid = pid;
        item.m_length = size;
        item.m_date = date;
        item.m_tree = NifAppView.m_tree;
        ((FolderItem) parent).add(item);
    }

    /** Adds a folder or file of Home by its path, as NIDIO enumerates them. */
    public void addFileOrFolder(Applet applet, String path, int id, boolean isFile, int pid, int size, int date)
    {
        addItem(rootEntry().getTitle() + "\\" + path + ";" + (isFile ? FILE_ICON : FOLDER_ICONS) + ";",
                applet, false, id, isFile, pid, size, date);
    }

    static Image loadImage(String name)
    {
        Image image = (Image) m_imageList.get(name);
        if (image == null)
        {
            image = Toolkit.getDefaultToolkit().getImage(TreeControl.class.getResource("/" + name));
            m_imageList.put(name, image);
        }
        return image;
    }

    /** The root entry, or null while the tree is empty. */
    static Item rootEntry()
    {
        Enumeration e = FileControl.m_rootfolder.elements();
        return e.hasMoreElements() ? (Item) e.nextElement() : null;
    }

    /** The item at a backslash path below the root entry ("Home\docs\a.txt"), or null. */
    public static Item checkNameExists(String path)
    {
        return findItem(rootEntry(), path);
    }

    /** The item at a backslash path below from, names compared ignoring case, or null. */
    static Item findItem(Item from, String path)
    {
        StringTokenizer names = new StringTokenizer(path, "\\");
        while (from != null && names.hasMoreTokens())
        {
            from = findChild(from, names.nextToken());
        }
        return from;
    }

    /** The folder or file of that name, ignoring case, in folder, or null. */
    static Item findChild(Item folder, String name)
    {
        if (!(folder instanceof FolderItem))
            return null;
        for (int list = 0; list < 2; list++)
        {
            Enumeration e = (list == 0) ? ((FolderItem) folder).elements() : ((FolderItem) folder).files();
            while (e.hasMoreElements())
            {
                Item item = (Item) e.nextElement();
                if (item.getTitle().equalsIgnoreCase(name))
                    return item;
            }
        }
        return null;
    }

    /** The path of item below the root entry, "Home\docs"; empty for the root entry. */
    static String pathOf(Item item)
    {
        String path = "";
        for (; item.m_parent != null && item.m_parent != FileControl.m_rootfolder; item = item.m_parent)
        {
            path = (path.length() == 0) ? item.getTitle() : item.getTitle() + "\\" + path;
        }
        return path;
    }

    // ===========================================================================================
    // The selection
    // ===========================================================================================

    public void attachFileControl(FileControl file)
    {
        m_file = file;
    }

    public void setSelectedItem(Item item, boolean redraw)
    {
        m_selected = item;
        if (redraw)
            draw();
    }

    /** Draws no folder highlighted once a file is chosen in the file view, so it stays Item.m_curdoc. */
    public void clearSelectedFolder()
    {
        draw();
    }

    /** After a load: the root entry, added expanded, is selected and shown, with the folders of Home. */
    public void setTreeControlRoot()
    {
        FolderItem root = (FolderItem) rootEntry();
        if (root == null)
            return;
        for (Enumeration e = root.elements(); e.hasMoreElements();)
        {
            ((FolderItem) e.nextElement()).expand(true);
        }
        m_selected = root;
        m_file.selectFolder(root);
        draw();
    }

    public String getSelectedItemTitle()
    {
        return m_selected.getTitle();
    }

    /** The path of the selection's folder with a closing backslash, or empty below the root entry. */
    public String getSelectedParentPath()
    {
        String path = pathOf(m_selected.m_parent);
        return (path.length() == 0) ? "" : path + "\\";
    }

    /** A name the server can hold: not empty, and none of \ / : * ? " < > | in it. */
    public boolean checkNewNameOK(String name)
    {
        if (name.length() == 0)
            return false;
        for (int i = 0; i < BAD_NAME_CHARS.length(); i++)
        {
            if (name.indexOf(BAD_NAME_CHARS.charAt(i)) >= 0)
                return false;
        }
        return true;
    }

    /** No folder or file of that name, ignoring case, in the selected folder. */
    public boolean checkOkToMkdir(String name)
    {
        return findChild(m_selected, name) == null;
    }

    /** No other folder or file of that name, ignoring case, beside the selection. */
    public boolean checkOkToRename(String name)
    {
        Item other = findChild(m_selected.m_parent, name);
        return other == null || other == m_selected;
    }

    // After each change below, the thread that made it calls enableSelectiveButtons, which redraws
    // the tree and the file view.

    public void dirCreated(String name, int id)
    {
        addFileOrFolder(m_applet, pathOf(m_selected) + "\\" + name, id, false, m_selected.m_id, 0, 0);
        ((FolderItem) m_selected).expand(true);
    }

    /** A file of that name in the selected folder is replaced. */
    public void fileUploaded(String name, int id, int size, int time)
    {
        Item old = findChild(m_selected, name);
        if (old != null)
            ((FolderItem) m_selected).remove(old);
        addFileOrFolder(m_applet, pathOf(m_selected) + "\\" + name, id, true, m_selected.m_id, size, time);
    }

    public void dirRenamed(String name)
    {
        m_selected.setTitle(name);
    }

    public void fileRenamed(String name)
    {
        m_selected.setTitle(name);
    }

    /** The selection is gone: its folder is selected and shown. */
    public void dirDeleted()
    {
        FolderItem parent = m_selected.m_parent;
        parent.remove(m_selected);
        m_selected = parent;
        m_file.selectFolder(parent);
    }

    public void fileDeleted()
    {
        dirDeleted();
    }

    /** Empties the tree and the file view, so that the next load starts from nothing, and offers the Login button. */
    public void treeLogoutUser(boolean bClearFields)
    {
        NifAppView.logout(bClearFields);
        FileControl.m_rootfolder = new FolderItem("");
        m_selected = null;
        m_file.selectFolder(null);
        draw();
        disableButtons();
        hideButtons();
        NifAppView.m_button.showLoginButton();
    }

    // ===========================================================================================
    // The buttons and the status
    // ===========================================================================================

    /** The buttons that fit the selection; nothing to do while the tree is empty. */
    public void enableSelectiveButtons()
    {
        if (m_selected == null)
            return;
        // redrawing makes the selection Item.m_curdoc again: a folder in the tree, a file in the file view
        draw();
        m_file.draw();
        m_file.enableSelectiveButtons(m_selected);
    }

    public void disableButtons()
    {
        NifAppView.m_button.disableButtons();
    }

    public void hideButtons()
    {
        NifAppView.m_button.hideButtons();
    }

    public void showBusyCursor(boolean busy)
    {
        m_applet.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public void hidePercentage()
    {
        NifAppView.m_button.hidePercentage();
    }

    public void showConnectPercentage(int percentage)
    {
        NifAppView.m_button.showPercentage(NifUtil.str("MSG_CONNECT_PERCENT"), percentage);
    }

    public void showUploadPercentage(int percentage)
    {
        NifAppView.m_button.showPercentage(NifUtil.str("MSG_UPLOAD_PERCENT"), percentage);
    }

    public void showDownloadPercentage(int percentage)
    {
        NifAppView.m_button.showPercentage(NifUtil.str("MSG_DOWNLOAD_PERCENT"), percentage);
    }

    public void showStatus(String status)
    {
        m_applet.showStatus(status);
    }

    // ===========================================================================================
    // The threads
    // ===========================================================================================

    public void startResizeTreeControl()
    {
        new ResizeTreeControl(this).start();
    }

    public void startDownloadThread(FrameDownload download)
    {
        new DownloadThread(download).start();
    }

    public void startUploadFileThread()
    {
        new UploadFileThread(this).start();
    }

    public void startDeleteFileThread()
    {
        new DeleteFileThread(this).start();
    }

    public void startDeleteFolderThread()
    {
        new DeleteFolderThread(this).start();
    }

    // ===========================================================================================
    // Drawing and the mouse
    // ===========================================================================================

    public void initalise()
    {
        if (getFont() == null)
            setFont(new Font("Dialog", Font.PLAIN, 10));
        draw();
    }

    /** Lays out and draws the tree into the image, then shows it; nothing before the tree has a size. */
    public synchronized void draw()
    {
        Dimension size = getSize();
        if (size.width <= 0 || size.height <= 0)
            return;
        if (m_image == null || m_image.getWidth(null) != size.width || m_image.getHeight(null) != size.height)
        {
            m_image = createImage(size.width, size.height);
            if (m_image == null)
                return;     // not displayable yet
        }
        Graphics g = m_image.getGraphics();
        g.setFont(getFont());
        g.setColor(NifAppView.m_bgColour);
        g.fillRect(0, 0, size.width, size.height);
        m_visible.removeAllElements();
        drawFolders(g, FileControl.m_rootfolder, 2, 2);
        g.dispose();
        update(getGraphics());
    }

    /** Draws the folders of folder from x, y down, each expanded one with its own below it; returns the next y. */
    private int drawFolders(Graphics g, FolderItem folder, int x, int y)
    {
        FontMetrics fm = g.getFontMetrics();
        for (Enumeration e = folder.elements(); e.hasMoreElements();)
        {
            FolderItem item = (FolderItem) e.nextElement();
            item.initalise(fm, this);
            y += item.layout(x, y).height;
            item.draw(g, this, (item == m_selected) ? Item.DRAW_HIGHLIGHT : Item.DRAW_FULL);
            m_visible.addElement(item);
            if (item.isExpanded())
                y = drawFolders(g, item, x + INDENT, y);
        }
        return y;
    }

    /**
     * Synchronized with draw: the host's paint must not copy the image (and Java2D keep that copy
     * as its cached one) while another thread is drawing into it.
     */
    public synchronized void paint(Graphics g)
    {
        if (m_image == null)
            draw();
        if (m_image != null)
            g.drawImage(m_image, 0, 0, this);
    }

    public void update(Graphics g)
    {
        if (g != null)
            paint(g);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        draw();
    }

    /** A press on a folder is handled by MouseClickThread, unless a click is still running. */
    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.MOUSE_DOWN && NifAppView.m_button.m_enabled)
        {
            Item hit = hitTest(evt.x, evt.y);
            if (hit != null)
                new MouseClickThread(this, hit, evt.x, evt.y).start();
            return true;
        }
        return super.handleEvent(evt);
    }

    synchronized Item hitTest(int x, int y)
    {
        for (Enumeration e = m_visible.elements(); e.hasMoreElements();)
        {
            Item item = ((Item) e.nextElement()).hitTest(x, y);
            if (item != null)
                return item;
        }
        return null;
    }

    /**
     * A click on a folder selects it and shows it in the file view; it expands a folder that was
     * not selected, and expands or collapses the selected one.
     */
    void mouseClickHandler(Item item, int x, int y)
    {
        FolderItem folder = (FolderItem) item;
        folder.expand(folder != m_selected || !folder.isExpanded());
        m_selected = folder;
        m_file.selectFolder(folder);
        enableSelectiveButtons();
    }
}
