/*
 * Panel that draws into an offscreen image sized to the control and copies it to the screen. draw
 * sizes the image through setSize, fills it light gray, adds detail-coloured vertical lines at its
 * left and right edges, and then refresh calls update. update fills the area outside the image
 * with the background colour before paint copies the image. setBounds does nothing while the
 * button control is disabled.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Scrollbar;

public class SepControl extends TreeFileControl
{
    static final int BUTTON_BAR_MARGIN = 7; // space for button

    private Scrollbar m_hbar;
    private Scrollbar m_vbar;
    private int m_image_width = 0;
    private int m_image_height = 0;
    private Image m_image;
    private int m_activation_type;

    // ===========================================================================================
    // ===========================================================================================


    public void initalise ()
    {
        draw();
    }

    // ===========================================================================================
    // ===========================================================================================

    public void draw ()
    {
        Rectangle r = getRect();
        int y_end = r.y + r.height;
        int x_end = r.x + r.width;

        setSize(x_end, y_end);

//      **********
        Graphics g = getCanvas();

        // getCanvas returns null when image creation failed or no image exists yet, and then
        // nothing is drawn.
        if (g != null)
        {
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, m_image_width, m_image_height);

            g.setColor(NifAppView.m_detailColour);
            g.drawLine (0, 0, 0, y_end);
            g.drawLine (x_end-1, 0, x_end-1, y_end);
            g.dispose();
        }
//      **********

        refresh();
    }

    // ===========================================================================================
    // ===========================================================================================


    public SepControl(Applet applet)
  {
    super(applet);

      setLayout(new BorderLayout(0, 0));
  }

  public void paint (Graphics g)
  {
    // Transparent image pixels are drawn white.
    if (m_image != null) g.drawImage (m_image, 0, 0, Color.white, this);
  }

  public void update (Graphics g)
  {
    // getGraphics can return null, for example before the panel is displayable, so refresh may do
    // nothing.
    if (g == null) return;

    Rectangle r = getRect();
    int x = m_image_width;
    int y = m_image_height;
    g.setColor (NifAppView.m_bgColour);

    // Only the strips right of and below the image are filled, so the image area is not painted
    // twice.
    if (x < r.width) // X
        g.fillRect (x, 0, r.width - x, r.height);

    if (y < r.height) // Y
        g.fillRect (0, y, r.width, r.height - y);

    paint (g);
  }

  public Graphics getCanvas ()
  {
    if (m_image == null) return null;

    Graphics g = m_image.getGraphics();
    g.setFont (getFont());
    return g;
  }

  public void setSize(int width, int height)
  {
      // A zero width or height is ignored, keeping the previous image.
      if(width==0 || height==0) return;

      if(width!=m_image_width || height!=m_image_height)
      {
        m_image_width = width;
        m_image_height = height;
        // The image is recreated only when the size changes, and the old one is flushed first to
        // release its resources.
        if (m_image != null) m_image.flush();

        try
        {
            m_image = createImage(m_image_width, m_image_height);
        }
        catch(Exception e)
        {
            // On failure the image stays null, so later draws and paints skip it.
            m_image = null;
            MessageBox.alertBox("createImage exception", e.getLocalizedMessage());
        }
      }
  }

  public void refresh ()
  {
    update (getGraphics());
  }

  public void setBounds(int x, int y, int width, int height)
  {
      // While the button control is disabled, the new bounds are dropped entirely, including the
      // image resize.
      if(NifAppView.m_button.m_enabled==false) return;

      super.setBounds(x,y,width,height);

      setSize(width,height);
      update (getGraphics());
  }

    public Rectangle getRect ()
  {
    // The getSize value is overwritten: the rectangle starts at x 0 and y BUTTON_BAR_MARGIN and
    // takes the current image size.
    Rectangle rectangle = new Rectangle (getSize());

    rectangle.x = 0;
    rectangle.y = BUTTON_BAR_MARGIN;
    rectangle.width = m_image_width;
    rectangle.height = m_image_height;
    return rectangle;
  }

}
