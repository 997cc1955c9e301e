/*
 * Base panel that keeps the applet passed at construction in m_applet for subclasses such as
 * SepControl.
 */
import java.applet.Applet;
import java.awt.Panel;

public class TreeFileControl extends Panel
{
    public Applet m_applet;

    // ===========================================================================================
    // ===========================================================================================
    // ===========================================================================================

    public TreeFileControl(Applet applet)
    {
        m_applet = applet;
    }
}
