import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;

import org.junit.After;
import org.junit.Test;

/** The host calls init and start; the window opens with its controls and colours. */
public class StartTest
{
    AppletHarness h;

    @After
    public void close()
    {
        if (h != null)
            h.close();
    }

    @Test
    public void windowShowsItsControlsInTheColoursGiven() throws Exception
    {
        // a hex value, a name, the one custom name, and a value that is no colour, which keeps the default
        h = new AppletHarness("user", AppletHarness.account(), "password", "secret",
                              "bgColor", "ffff00", "fgColor", "blue", "bgHighlight", "rose", "textColor", "zz");
        h.waitReady();

        assertTrue(NifAppView.m_button.isShowing());
        assertTrue(NifAppView.m_tree.isShowing());
        assertTrue(NifAppView.m_sep.isShowing());
        assertTrue(NifAppView.m_file.isShowing());
        assertTrue(NifAppView.m_tree.getX() < NifAppView.m_sep.getX() && NifAppView.m_sep.getX() < NifAppView.m_file.getX());

        assertEquals(Color.yellow, NifAppView.m_bgColour);
        assertEquals(Color.blue, NifAppView.m_detailColour);
        assertEquals(new Color(153, 0, 66), NifAppView.m_highColour);
        assertEquals(Color.black, NifAppView.m_textColour);

        // on screen: the tree's background, and the selected root entry's highlight
        Robot robot = new Robot();
        Point tree = NifAppView.m_tree.getLocationOnScreen();
        Rectangle root = TreeControl.rootEntry().getRect();
        Point background = new Point(tree.x + 150, tree.y + 300);
        Point highlight = new Point(tree.x + root.x + root.width - 2, tree.y + root.y + 1);
        Color rose = new Color(153, 0, 66);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
             && !(robot.getPixelColor(background.x, background.y).equals(Color.yellow)
                  && robot.getPixelColor(highlight.x, highlight.y).equals(rose));)
            Thread.sleep(50);
        assertEquals(Color.yellow, robot.getPixelColor(background.x, background.y));
        assertEquals(rose, robot.getPixelColor(highlight.x, highlight.y));

        assertTrue(h.applet.getAppletInfo().contains("318"));
    }

    /**
     * The loader thread lays out each control while the host lays out the applet under AWT's tree
     * lock: neither may wait for the other.
     */
    @Test
    public void layoutByTheLoaderThreadAndByTheHostAtOnceDoNotDeadlock() throws Exception
    {
        h = AppletHarness.loggedIn(AppletHarness.account());
        for (Component control : new Component[] {NifAppView.m_tree, NifAppView.m_sep, NifAppView.m_file, NifAppView.m_button})
        {
            // the host's last layout has started a ResizeTreeControl, which holds the buttons a while
            AppletHarness.waitFor("the resize", () -> ResizeTreeControl.count == 0 && NifAppView.m_button.m_enabled);
            Rectangle bounds = control.getBounds();
            Thread loader = new Thread(() -> control.setBounds(bounds.x, bounds.y, bounds.width, bounds.height));
            Thread host = new Thread(() -> {
                synchronized (h.applet.getTreeLock())
                {
                    loader.start();
                    AppletHarness.waitFor("the loader to wait for the tree lock", () -> loader.getState() == Thread.State.BLOCKED);
                    h.applet.setBounds(h.applet.getX(), h.applet.getY(), 640, 480);
                }
            });
            loader.setDaemon(true);
            host.setDaemon(true);
            host.start();
            host.join(5000);
            loader.join(5000);
            if (host.isAlive() || loader.isAlive())
            {
                h = null;   // deadlocked: the tree lock is lost, so the applet can't be closed
                fail(control.getClass().getName() + " deadlocks");
            }
        }
    }
}
