import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

//
// The file control 
//
public class FileControl extends TreeFileControl
{
    private Scrollbar m_hbar;
    private Scrollbar m_vbar;
    public int m_offsetx;
    public int m_offsety;
    private int m_image_width;
    private int m_image_height;
    private Image m_image;
    private boolean has_vbar;
    private boolean has_hbar;

    // Java 1.0/1.1 have broken Scrollbar implementations.
    boolean java_old = true;

    public static FolderItem m_rootfolder;
    private Item m_activeFolder;
    private Item m_selected;
    private Item m_mouseHit;
    private int m_activation_type;
    TreeControl m_tree;
    static FrameDownload m_download = null;

    public Rectangle getRect()
    {
        Rectangle bounds = new Rectangle(getSize());
        bounds.x = m_offsetx;
        bounds.y = m_offsety;

        if (m_hbar.isVisible())
        {
            bounds.height -= m_hbar.getSize().height;
        }
        if (m_vbar.isVisible())
        {
            bounds.width -= m_vbar.getSize().width;
        }
        return bounds;
    }

    // Select an active folder..
    //
    public void selectFolder(Item folder)
    {
        m_selected = null;
        m_activeFolder = folder;
        draw();
    }

    // Check if java support is broken.
    public boolean checkJavaSupport()
    {
        String version = System.getProperty("java.version");
        if (version.startsWith("1.0") ||
            version.equals("1.1") ||
            version.equals("1.1.0") ||
            version.equals("1.1.1") ||
            version.equals("1.1.2"))
        {
            java_old = true;
            return (true);
        }
        java_old = false;
        return false;
    }

    public void initalise()
    {
        // Setup the window font.
        Font font = getFont();
        if (font == null)
        {
            font = new Font("Dialog", Font.PLAIN, 10);
            if (font != null) setFont(font);
        }
        draw();
    }

    // When a file is selected, indicate it.
    //
    public void setSelected(Item item)
    {
        if (m_selected != item)
        {			
            // Remove attributes from existing object.
            Graphics canvas = getCanvas();
            // New item is drawn highlighted and the previous one cleared before m_selected is
            // replaced; item must not be null.
            item.drawFile(canvas, this, Item.DRAW_HIGHLIGHT);
            if (m_selected != null)
            {
                m_selected.drawFile(canvas, this, Item.DRAW_CLEAR);  
            }
            canvas.dispose();

            // Set selected item
            m_selected = item;

            // refresh is only needed when makeItemVisible did not already scroll and redraw.
            if (!makeItemVisible(m_selected))
            {
                refresh();
            }

            m_selected.activate(Item.ACT_HIGHLIGHT, null);		
            showFileProperties();
        }

        // Set selection in the tree.
        m_tree.setSelectedItem(item, false);		
    }

    public void draw()
    {
        redrawImage();
        refresh();
    }

    //
    // Ensure the item is made visible in the control.
    //
    public boolean makeItemVisible(Item item)
    {
        Rectangle r = item.getRectFile();
        // Layout placed items at y - m_offsety; adding the offsets back gives content coordinates
        // comparable with getRect().
        r.x += m_offsetx;
        r.y += m_offsety;

        Rectangle rect = getRect();
        int scrolly = rect.y;
        int scrollh = rect.height;

        int offy = scrolly + scrollh;
        // Item bottom is taken as 20 pixels below its top when deciding whether it lies past the
        // view's lower edge.
        int tsty = r.y + 20;

        int diffy = 0;
        // Item above the view: scroll up by the gap, e.g. view top 100 and item at 40 gives diffy
        // -60.
        if (scrolly > r.y) {
            diffy = r.y - scrolly;
        }
        else if (r.y <= 0) {
            diffy = r.y;
        }
        else if (scrolly < r.y && offy < tsty) {
            // For an item taller than the view, the scroll is reduced by the excess so its top
            // stays in view.
            if (scrollh < r.height)
                tsty -= (r.height - scrollh);
            diffy = tsty - offy;
        }
        else if (offy < tsty) {
            diffy = (tsty - offy);
        }
        // Returns true only when it scrolled, in which case it has already redrawn and refreshed.
        if (diffy != 0) {
            m_offsety += diffy;
            redrawImage();
            refresh();
            return true;
        }
        return false;
    }

    // Handle the default activation type.
    //
    void mouseClickHandler(Item item, int x, int y)
    {
        // Folder activation uses a double click
        // Just going to activate the folder.
        if (!item.m_isFile &&
            m_activation_type == Item.ACT_DBCLICK)
        {
            item.activate(m_activation_type, null);
            // m_activeFolder must be a FolderItem here or the cast fails.
            FolderItem folder = (FolderItem)m_activeFolder;
            if (!folder.isExpanded())
            {
                folder.expand(true);						
            }
            m_tree.setSelectedItem(item, true);
            selectFolder(item);
            m_tree.draw();
            // Activation type returns to single click and the pressed item is cleared so the next
            // gesture starts fresh.
            m_activation_type = Item.ACT_CLICK;
            m_mouseHit = null;				
            return;
        }

        // Select the appropriate file.
        item.activateFile(m_activation_type, null);
        setSelected(item);
        m_activation_type = Item.ACT_CLICK;
        m_mouseHit = null;
        m_tree.clearSelectedFolder();						
    }

    // Handle the mouse action in a thread.
    //
    void startMouseClickThread(Item mhit, int x, int y)
    {
        // Thread constructor clears m_button.m_enabled before start, so keyDown, handleEvent and
        // setBounds ignore input until the handler finishes.
        new FileMouseClickThread(this, mhit, x, y).start();
    }

    // Return the canvas for the file control.
    //
    public Graphics getCanvas()
    {
        // Get the canvas we will draw master image to
        Graphics canvas = m_image.getGraphics();
        // Graphics from an off-screen image does not carry the component font, so it is set here
        // for text drawn on the image.
        canvas.setFont(getFont());
        return canvas;
    }

    /* Enable selective buttons based on selected file. */
    public void enableSelectiveButtons()
    {
        enableSelectiveButtons(m_selected);
    }

    public void enableSelectiveButtons(Item selected)
    {		
        // Set selection in the tree.
        m_tree.setSelectedItem(selected, false);
        NifAppView.m_button.enableSelectiveButtons(selected);						
    }

    // Redraw the scene image. Drawing is performed to an in
    // memory image that is in turn displayed by the paint function
    public void redrawImage()
    {
        int y = 0;
        int x = 0;

        FolderItem folder = null;

        int maxwidth = 0;
        Enumeration e;

        // First pass lays out items and measures content size; setSize may recreate the image, so
        // drawing happens in a second pass.
        if (m_activeFolder instanceof FolderItem)
        {
            // enumerate the attached files
            folder = (FolderItem)m_activeFolder;			
            e  = folder.elements();
            while (e.hasMoreElements())
            {
                Item item = (Item) e.nextElement();
                item.initaliseFile(getFontMetrics(getFont()), this);
                Rectangle bounds =
                item.layoutFile(x-m_offsetx, y-m_offsety);
                y += bounds.height;
                if (maxwidth < bounds.width) maxwidth = bounds.width;
            }

            e  = folder.files();
            while (e.hasMoreElements())
            {
                Item item = (Item) e.nextElement();
                item.initaliseFile(getFontMetrics(getFont()), this);
                Rectangle bounds =
                    item.layoutFile(x-m_offsetx, y-m_offsety);
                y += bounds.height;
                if (maxwidth < bounds.width) maxwidth = bounds.width;
            }
        }

        // prepare a control rectangle
        Rectangle control_rect =
        new Rectangle(2, 2, x + maxwidth, y);

        // set the new canvas size.
        int xpos = control_rect.x + control_rect.width;
        int ypos = control_rect.y + control_rect.height;

        // need to make sure we don't crunch into the
        // vertical scroll bar.
        if (xpos < getSize().width - 20)
            xpos = getSize().width - 20;

        // ok now resize the control as necessary
        setSize(xpos, ypos);
        // No image means zero size or a failed createImage; nothing is drawn.
        if (m_image == null)
            return;

        Graphics canvas = getCanvas();
        canvas.setColor(NifAppView.m_bgColour);
        canvas.fillRect(0, 0, m_image_width, m_image_height);

        if (m_activeFolder instanceof FolderItem)
        {
            e = folder.elements();
            while (e.hasMoreElements())
            {
                Item item = (Item)e.nextElement();
                // Selected item draws highlighted, all others in full.
                if (item != m_selected)
                {
                    item.drawFile(canvas, this, Item.DRAW_FULL);
                }
                else
                {
                    item.drawFile(canvas, this, Item.DRAW_HIGHLIGHT);
                }
            }

            // Draw the files.
            e  = folder.files();
            while (e.hasMoreElements())
            {
                Item item = (Item) e.nextElement();
                if (item != m_selected)
                {
                    item.drawFile(canvas, this, Item.DRAW_FULL);
                }
                else
                {
                    item.drawFile(canvas, this, Item.DRAW_HIGHLIGHT);
                }
            }
        }
        canvas.dispose();
    }

    // Override default setSize function.
    // This will resize our image as necessary and
    // adjust the scroll bar layout.
    public void setSize(int width, int height)
    {
        // Do some sanity checking.
        if (width == 0 || height == 0)
        {
            // Zero sizes, such as before the first layout, are ignored so no zero-sized image is
            // requested.
            return;
        }

        // Image is rebuilt only when the content size changes; m_image_width/height hold the
        // content size while the image itself is created at the component's size.
        if (width != m_image_width ||
            height !=  m_image_height)
        {
            // Initalize the width/height of the field
            m_image_width = width;
            m_image_height = height;
            // Flush existing image.
            if (m_image != null)
            {
                m_image.flush();
            }
            // Recreate the image at the canvas size.
            try
            {
                Dimension p = getSize();
                m_image = createImage(p.width, p.height);
            }
            catch (Exception e)
            {
                // On failure m_image is left null, and drawing code that checks for null skips
                // painting.
                m_image = null;
                MessageBox.alertBox("createImage exception", e.getLocalizedMessage());							
            }
        }
        Dimension p = getSize();
        if (p.width == 0 || p.height == 0)
            return;

        boolean layout_changed = false;

        // Recalculate vertical scroll bar
        if (m_image_height < p.height)
        {
            // has_vbar mirrors visibility so setVisible and doLayout run only when the bar state
            // actually changes.
            if (has_vbar)
            {
                m_vbar.setVisible(false);
                layout_changed = true;
                has_vbar = false;
            }
            // Content fits, so any scroll offset is discarded.
            m_offsety = 0;
        }
        else
        {
            if (!has_vbar)
            {
                m_vbar.setVisible(true);
                layout_changed = true;
                has_vbar = true;
            }
            // Java 1.0/1.1 doesn't take scrollbar length into account.
            // When the image length == canvas height
            // it will be possible to scroll beyond start of image.

            int val = m_image_height;
            // Old runtimes ignore the visible length, so max is reduced by it: content 500, view
            // 200 gives max 300, keeping the offset within 0..300.
            if (java_old)
                val -= p.height;

            // Newer runtimes subtract the visible amount (p.height) themselves, so max stays the
            // full content height.
            m_vbar.setValues(m_offsety, p.height, 0,  val);
            m_vbar.setUnitIncrement(15);
        }
        // Take account of the vertical scrollbar width...
        if (has_vbar)
        {
            Dimension h = m_vbar.getSize();
            if (h.width != 0)
            {
                p.width = p.width - h.width;
            }
            else
            {
                // Before the bar has been laid out its width reads 0, so a 15 pixel width is
                // assumed.
                p.width = p.width - 15; // Assume 15 pixels
            }
        }

        // Recalculate horizontal scroll bar
        if (m_image_width < p.width)
        {
            if (has_hbar)
            {		
                layout_changed = true;
                m_hbar.setVisible(false);
            }
            m_offsetx = 0;
            has_hbar = false;
        }
        else
        {
            if (!has_hbar)
            {
                m_hbar.setVisible(true);
                layout_changed = true;
                has_hbar = true;
            }

            // Java 1.0/1.1 doesn't take scrollbar length into account.
            // When the image length == canvas width
            // it will be possible to scroll beyond start of image.

            int val = m_image_width;
            if (java_old)
                val -= p.width;

            m_hbar.setValues(m_offsetx, p.width, 0,  val);
            m_hbar.setUnitIncrement(15);							
        }
        // Layout is redone once, after both bars are settled.
        if (layout_changed)
        {
            doLayout();		
        }
    }

    // The default paint function.
    // We will blit the backing store image to the display.
    public void paint(Graphics g)
    {
        // If the image hasn't been created yet.
        if (m_image != null)
        {
            // Color.white fills any transparent pixels of the image.
            g.drawImage(m_image, 0, 0, Color.white, this);

            // Now draw a rectangle around the image.
            g.setColor(Color.black);
            Rectangle p = new Rectangle(getSize());
            // drawRect covers width+1 by height+1 pixels, hence the -1 to keep the border inside
            // the component.
            g.drawRect(0, 0, p.width-1, p.height-1);
        }
    }

    // Override the default keyDown function.
    public boolean keyDown(Event evt, int key)
    {
        // Keys are swallowed while a click thread runs.
        if (!NifAppView.m_button.m_enabled)
            return true;

        switch (key)
        {
            case '\n':
            case Event.RIGHT:
                {
                }
                break;
            case Event.UP:
                prev(false);
                enableSelectiveButtons();
                break;
            case Event.DOWN:
                next(false);
                enableSelectiveButtons();
                break;
            case Event.LEFT:
                {
                    boolean redraw = false;

                    // LEFT collapses the selected folder if expanded; redraw happens only when
                    // something changed.
                    if (m_selected instanceof FolderItem)
                    {
                        FolderItem folder = (FolderItem) m_selected;
                        if (folder.isExpanded())
                        {
                            folder.expand(false);
                            redraw = true;
                        }
                    }

                    if (redraw)
                    {
                        draw();
                    }
                }
                break;
            default:
                // Ignored.
                return false;
        }
        return true;
    }

    // Go to the next file.
    public void next(boolean ispanel)
    {
    }

    // Go to the previous file.
    public void prev(boolean ispanel)
    {			
    }

    /**
     * When item prev is replaced by next, selection and active folder follow the replacement.
     */
    void fixupSelectedFile(Item prev, Item next)
    {
        if (m_selected == prev)
        {
            m_selected = next;
        }
        if (m_activeFolder == prev)
        {
            m_activeFolder = next;
        }
    }

    /** Refresh the window. */
    public void refresh()
    {
        // getGraphics may return null when the control is not displayable; update returns early in
        // that case.
        update(getGraphics());
    }

    /** Handle any mouse events. */
    public boolean handleEvent(Event evt)
    {
        if (!NifAppView.m_button.m_enabled)
            return super.handleEvent(evt);

        // Scrollbar events carry the new value in evt.arg as an Integer; any event from a bar
        // still triggers a redraw.
        if (evt.target == m_hbar)
        {
            switch (evt.id)
            {
                case Event.SCROLL_LINE_UP:
                case Event.SCROLL_LINE_DOWN:
                case Event.SCROLL_PAGE_UP:
                case Event.SCROLL_PAGE_DOWN:
                case Event.SCROLL_ABSOLUTE:
                    {
                        Integer val = (Integer)evt.arg;
                        m_offsetx = val.intValue();
                    }
                    break;
            }
            draw();
            return true;
        }
        else if (evt.target == m_vbar)
        {
            switch (evt.id)
            {
                case Event.SCROLL_LINE_UP:
                case Event.SCROLL_LINE_DOWN:
                case Event.SCROLL_PAGE_UP:
                case Event.SCROLL_PAGE_DOWN:
                case Event.SCROLL_ABSOLUTE:
                    {
                        Integer val = (Integer)evt.arg;
                        m_offsety = val.intValue();
                    }
                    break;
            }
            draw();
            return true;
        }

        // Handle any mouse events
        switch (evt.id)
        {	
            case Event.MOUSE_DOWN:
                {
                    m_mouseHit = fileHitTest(evt.x, evt.y);
                    if (m_mouseHit != null)
                    {
                        enableSelectiveButtons(m_mouseHit);
                        // Multi-click marks the gesture as a double click, otherwise a click.
                        if (evt.clickCount > 1)
                        {
                            m_activation_type = Item.ACT_DBCLICK;
                        }
                        else
                        {
                            m_activation_type = Item.ACT_CLICK;
                        }
                        draw();
                    }
                }
                return(true);
            case Event.MOUSE_UP:
                {
                    if (m_mouseHit != null)
                    {
                        Item mhit =
                        fileHitTest(evt.x, evt.y);
                        // Click counts only when release hits the same item as the press.
                        if (mhit == m_mouseHit)
                        {
                            // Coordinates are converted to content coordinates before being handed
                            // to the thread.
                            evt.x += m_offsetx;
                            evt.y += m_offsety;
                            if (evt.clickCount > 1)
                            {
                                m_activation_type = Item.ACT_DBCLICK;
                            }
                            startMouseClickThread(mhit, evt.x, evt.y);
                        }
                        else
                        {
                            Graphics canvas = getCanvas();
                            // Release elsewhere: the pressed item is drawn back cleared.
                            m_mouseHit.drawFile(canvas, this, Item.DRAW_CLEAR);	
                            canvas.dispose();
                            draw();
                        }
                    }					
                }
                return(true);
            case Event.MOUSE_MOVE:
                {
                    /* Deal with the mouse moving over an item */
                    Item mhit = fileHitTest(evt.x, evt.y);
                    if (mhit != null)
                    {
                        // Hovering activates as a highlight, folder or file variant by item kind.
                        if (!mhit.m_isFile)
                        {
                            mhit.activateFolder(Item.ACT_HIGHLIGHT, null);
                        }
                        else
                        {
                            mhit.activateFile(Item.ACT_HIGHLIGHT, null);
                        }
                    }
                    return true;
                }
            default:
                return(super.handleEvent(evt));
        }
    }

    /**
     * Overrides AWT's default clear-then-paint; only strips beyond the image are filled, e.g.
     * image width 300, offset 50, view 400 fills from x 250, width 150.
     */
    public void update(Graphics g)
    {
        if (g == null)
            return;

        Rectangle control_rect = getRect();
        int xextent = m_image_width - m_offsetx;
        int yextent = m_image_height - m_offsety;

        // Update display rectangle based on what
        // has been displayed...
        g.setColor(NifAppView.m_bgColour);
        if (xextent < control_rect.width)
        {
            g.fillRect(xextent, 0,
                       control_rect.width - xextent,
                       control_rect.height);
        }

        if (yextent < control_rect.height)
        {
            g.fillRect(0, yextent,
                       control_rect.width,
                       control_rect.height - yextent);										   
        }

        paint(g);
    }

    /**
     * Elements are tested before files and the first hit wins; null if the active folder is not a
     * FolderItem.
     */
    Item fileHitTest(int x, int y)
    {
        // enumerate the attached files
        if (!(m_activeFolder instanceof FolderItem))
        {
            return null;
        }
        FolderItem folder = (FolderItem) m_activeFolder;		
        Enumeration e = folder.elements(); 
        while (e.hasMoreElements())
        {
            Item item = (Item) e.nextElement();
            Item mhit = item.hitTestFile(x, y);
            if (mhit != null)
            {
                return mhit;
            }
        }
        // enumerate the attached files
        e = folder.files();
        while (e.hasMoreElements())
        {
            Item item = (Item) e.nextElement();
            Item mhit = item.hitTestFile(x, y);
            if (mhit != null)
            {
                return mhit;
            }
        }
        return null;
    }

    /** Resize the buttons */
    public void resizeButtons()
    {
        NifAppView.m_button.resizeButtons();			
    }

    /* Layout the buttons/playlist etc. */
    public void setBounds(int x, int y, 
                                       int width, int height)
    {
        if (!NifAppView.m_button.m_enabled)
            return;

        super.setBounds(x, y, width, height);
        // Reapplying the current content size recomputes scrollbars for the new bounds.
        setSize(m_image_width, m_image_height);				
        hideButtons();
        update(getGraphics());
    }

    public void disableButtons()
    {
        NifAppView.m_button.disableButtons();
    }

    public void hideButtons()
    {			
        NifAppView.m_button.hideButtons();				
    }

    // Show the file properties for the currently
    // selected file.
    //
    public void showFileProperties()
    {
        String diag;

        if (m_selected.m_isFile)
        {
            diag = m_selected.m_title + NifUtil.str("MSG_FILESIZE1") +
                   m_selected.m_length +
                   NifUtil.str("MSG_FILESIZE2");

            DateFormat mediumFormat =
                DateFormat.getDateTimeInstance();
            Date date = new Date(((long)m_selected.m_date) * 1000);
            diag += " " + mediumFormat.format(date);
        }
        else
        {
            // Id 0 shows one root message; id 1 or parent id 0 shows the other with the host
            // address; all else is a named folder.
            if (m_selected.m_id == 0)
            {
                diag = 
                    NifUtil.p1Subst(NifUtil.str("MSG_ROOTFOLDER1"),
                                    NifUtil.IFOLDER_BUILD);
            }
            else if (m_selected.m_id != 1 &&
                     m_selected.m_pid != 0)
            {
                diag = m_selected.m_title +
                    NifUtil.str("MSG_ANYFOLDER");
            }
            else
            {
                diag = NifUtil.p1Subst(NifUtil.str("MSG_ROOTFOLDER2"),
                                       NIDIO.cl_HostIP);
            }
        }

        m_applet.showStatus(diag);
    }

    // Class constructor
    //
    public FileControl(Applet applet, TreeControl tree)
    {
        super(applet);
        // Must run before any setSize, which reads java_old.
        checkJavaSupport();

        m_tree = tree;
        m_tree.attachFileControl(this);

        // m_rootfolder is static, so each new control replaces the shared root.
        m_rootfolder = new FolderItem("");

        // initally size should be set to zero
        m_image_width = 0;
        m_image_height = 0;

        // Setup scroll bars
        m_vbar = new Scrollbar(Scrollbar.VERTICAL);							   
        m_hbar = new Scrollbar(Scrollbar.HORIZONTAL);

        // Bars start visible after add(), so the flags start true and the first setSize can hide
        // them.
        has_vbar = true;
        has_hbar = true;

        setLayout(new BorderLayout(0, 0));
        add("East", m_vbar);
        add("South", m_hbar);

        m_selected = null;

        m_activation_type = 0;

        // Set a background color
        setBackground(NifAppView.m_bgColour);
    }
}
