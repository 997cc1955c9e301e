/*
 * Models one entry of a file tree that can be drawn in two places: m_rect places it in the tree
 * view and m_rectFile in the file list. The usual order of calls is initalise or initaliseFile to
 * size a rectangle, then layout or layoutFile to place it, then draw or drawFile to paint it and
 * hitTest or hitTestFile to find it under a point. Drawing an item highlighted records it in the
 * shared static fields m_curdoc and m_curitem. Activating an item can start a background download
 * through showDocument.
 */
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public class Item {

    static final int ACT_DBCLICK = 1;
    static final int ACT_CLICK = 2;
    static final int ACT_HIGHLIGHT = 3;

    /**
     * Bit flags that callers combine with | and the draw code tests with &, so one mode can ask
     * for highlight and clear together.
     */
    static final int DRAW_FULL = 1;
    static final int DRAW_HIGHLIGHT = 2;
    static final int DRAW_CLEAR = 4;
    static final int DRAW_SECONDIMAGE = 8;

    TreeControl m_tree;
    String m_title;
    public Image m_icon;
    public Image m_highlightIcon;
    Rectangle m_rect;			// rectable for everything except state
    Rectangle m_rectFile;		// rectable for just title + state
    static String m_curdoc = null;		// title of currently highlighted doc
    static Item m_curitem = null;		// currently highlighted item

    static int m_curpid = 0;	// parent id of currently selected item

    private String m_doc;		// document
    public FolderItem m_parent;
    public int m_pid;
    public int m_id;
    public boolean m_isFile;
    public int m_length;
    public int m_date;

    public Rectangle getRect() {
	return m_rect;
    }

    public void setId(String ids) {
	if (ids.length() == 0) {
	    m_id = 0;
	} else {
	    m_id = Integer.parseInt(ids);
	}
    }

    /**
     * Only the size of r is set here and its location is kept. With a 16x16 icon, a title 60 wide
     * and a font 13 high, the width is 4+16+60=80 and the height is 16. With no icon the height
     * starts at 10 and is raised to the font height.
     */
    public void initaliseInRect(FontMetrics fm, ImageObserver obs, Rectangle r) {
	int width = 4;
	int height = 10;

	if (m_icon != null) {
	    width += m_icon.getWidth(obs);
	    height = m_icon.getHeight(obs);
	}
	width += fm.stringWidth(m_title);
	if (height < fm.getHeight()) {
	    height = fm.getHeight();
	}
	r.width = width;
	r.height = height;
    }

    public void initalise(FontMetrics fm, ImageObserver obs) {
	initaliseInRect(fm, obs, m_rect);
    }

    public void draw(Graphics g, TreeFileControl tr, int mode) {
	// if hidden, don't bother trying
	if (m_rect.x <= 0 && m_rect.y <= 0 && m_isFile) {
	    return;
	}
	drawInRect(g, tr, mode, m_rect, true);
    }

    public Item() {
	m_title = "";
	m_rect = new Rectangle();
	m_rectFile = new Rectangle();
    }

    public Item(String s) {
	m_title = s;
	m_rect = new Rectangle();
	m_rectFile = new Rectangle();
    }

    /**
     * The rectangles get the position of cur but a size of zero, so initalise or initaliseFile
     * must run before this copy is drawn or hit tested. Images are shared by reference, and
     * m_length and m_date are not copied.
     */
    public Item(Item cur) {
	m_tree = cur.m_tree;
	m_title = cur.getTitle();
	m_icon = cur.m_icon;
	m_doc = cur.m_doc;
	m_parent = cur.m_parent;
	m_pid = cur.m_pid;
	m_id = cur.m_id;
	m_isFile = cur.m_isFile;
	m_rect = new Rectangle();
	Rectangle r = cur.getRect();
	m_rect.setLocation(r.x, r.y);
	m_rectFile = new Rectangle();
	r = cur.getRectFile();
	m_rectFile.setLocation(r.x, r.y);
	m_highlightIcon = cur.m_highlightIcon;
    }

    public void setDocument(String arg) {
	m_doc = arg;
    }

    public void showDocument() {
	// if it has a document, start a download thread
	if (m_doc != null && m_isFile) {
	    // Buttons are disabled before the download thread starts.
	    FrameDownload download = new FrameDownload(m_title, 0, NifAppView.m_tree);
	    NifAppView.m_tree.disableButtons();
	    (new DownloadThread(download)).start();
	}
    }

    public boolean activateFile(int action, Event evt) {
	return activate(action, false, 0, 0);
    }

    public Rectangle getRectFile() {
	return m_rectFile;
    }

    public void drawInRect(Graphics g, TreeFileControl tr, int mode, Rectangle r, boolean state) {
	Image icon;
	int x = r.x;
	int y = r.y;
	int width = r.width;
	int height = r.height;

	// If no image observer, default mageheight or imagewidth may be -1.
	// This means things could get clipped. Setting the image observer fixes that up.

	// fill in background to stop icon ghosting
	g.setColor(NifAppView.m_bgColour);
	g.fillRect(x, y, width, height);

	if (m_icon != null) {
	    icon = m_icon;
	    int imgwidth = icon.getWidth(tr);
	    int imgheight = icon.getHeight(tr);
	    if (imgwidth > 0 && imgheight > 0) {
		// The highlight icon is used only through draw, where state is true, and never through
		// drawFile.
		if (state && m_highlightIcon != null && (mode & DRAW_HIGHLIGHT) > 0) {
		    icon = m_highlightIcon;
		}
		// The icon is centred vertically: with a row 20 high and an icon 16 high it is drawn 2
		// pixels below r.y.
		g.drawImage(icon, x, y + ((height - imgheight) / 2), tr);
		x += imgwidth;
	    }
	}
	if ((mode & DRAW_HIGHLIGHT) > 0 && m_title.length() != 0) {
	    // highlight me
	    if ((mode & DRAW_CLEAR) > 0) {
		g.setColor(NifAppView.m_bgColour);
	    } else {
		m_curdoc = m_title;
		m_curitem = this;
		g.setColor(NifAppView.m_highColour);
	    }

	    // The fill starts after the icon and runs to the right edge of r, so the icon is never
	    // covered by the highlight colour.
	    g.fillRect(x, r.y, r.width - (x - r.x), r.height);
	    if ((mode & DRAW_CLEAR) > 0) {
		g.setColor(NifAppView.m_textColour);
	    } else {
		g.setColor(NifAppView.m_highTextColour);
	    }
	} else {
	    g.setColor(NifAppView.m_textColour);
	}
	// The text baseline is centred: with a row 20 high, a font 13 high and an ascent of 10, the
	// baseline sits at r.y+3+10.
	y = r.y + ((r.height - g.getFontMetrics().getHeight()) / 2) + g.getFontMetrics().getAscent();
	g.drawString(m_title, x + 2, y);
    }

    public Item hitTest(int x, int y) {
	if (m_rect.contains(x, y)) {
	    return this;
	} else {
	    return null;
	}
    }

    // this is the base function. Note that it always returns false.
    public boolean activate(int action, boolean shift, int x, int y) {
	if (action == ACT_CLICK && m_doc == null) {
	    showDocument();
	}
	if (action == ACT_DBCLICK) {
	    showDocument();
	}
	return false;
    }

    public boolean activate(int action, Event evt) {
	return activate(action, false, 0, 0);
    }

    /**
     * An empty string means no parent and gives 0. Any other text that is not a number makes
     * parseInt throw NumberFormatException.
     */
    public void setPid(String pids) {
	if (pids.length() == 0) {
	    m_pid = 0; // no parent folder
	} else {
	    m_pid = Integer.parseInt(pids);
	}
    }

    public Rectangle layoutFile(int x, int y) {
	m_rectFile.setLocation(x, y);
	return m_rectFile;
    }

    public void initaliseFile(FontMetrics fm, ImageObserver obs) {
	initaliseInRect(fm, obs, m_rectFile);
    }

    public boolean activateFolder(int action, Event evt) {
	return activate(action, false, 0, 0);
    }

    public String getTitle() {
	return m_title;
    }

    public void setTitle(String arg) {
	m_title = arg;
    }

    /**
     * A non-zero number marks a file. Zero or an empty string marks a folder.
     */
    public void setVer(String s) {
	if (s.length() == 0) {
	    m_isFile = false;	// folder
	} else {
	    m_isFile = (Integer.parseInt(s) != 0);
	}
    }

    public Rectangle layout(int x, int y) {
	m_rect.setLocation(x, y);
	return m_rect;
    }

    public void drawFile(Graphics g, TreeFileControl tr, int mode) {
	drawInRect(g, tr, mode, m_rectFile, false);
    }

    public Item hitTestFile(int x, int y) {
	if (m_rectFile.contains(x, y)) {
	    return this;
	} else {
	    return null;
	}
    }
}
