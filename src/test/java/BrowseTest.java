/*
 * Drives a logged-in applet against seeded accounts and checks what the tree and the file view
 * show and which buttons each selection enables. It also checks that refresh picks up a node added
 * on the server after login. Each test keeps its harness in the shared field so that the After
 * method can close it. FolderTest also uses the static helpers inTree and inFileView.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Scrollbar;

import org.junit.After;
import org.junit.Test;

/** Browse the tree and the file view, and read the listing again. */
public class BrowseTest
{
    /**
     * Holds the harness that the running test opened; close() shuts it down after every test.
     */
    AppletHarness h;

    @After
    public void close()
    {
        h.close();
    }

    /**
     * Looks the item up by its backslash path, then checks that the tree's hit test at a point
     * inside the item's rectangle returns that same item, so the entry is really laid out where
     * the tree draws it. checkNameExists returns null for an unknown path, so getRect then throws
     * instead of returning false.
     */
    static boolean inTree(String path)
    {
        Item item = TreeControl.checkNameExists(path);
        Rectangle r = item.getRect();
        // The offset of 2 pixels keeps the test point off the rectangle's edge.
        return NifAppView.m_tree.hitTest(r.x + 2, r.y + 2) == item;
    }

    /**
     * Works like inTree but on the file view, using the item's file-view rectangle and
     * fileHitTest.
     */
    static boolean inFileView(String path)
    {
        Item item = TreeControl.checkNameExists(path);
        Rectangle r = item.getRectFile();
        return NifAppView.m_file.fileHitTest(r.x + 2, r.y + 2) == item;
    }

    /**
     * The first horizontal Scrollbar among the file view's direct children decides the result;
     * with none, the result is false.
     */
    static boolean scrollsSideways()
    {
        for (Component c : NifAppView.m_file.getComponents())
        {
            if (c instanceof Scrollbar && ((Scrollbar) c).getOrientation() == Scrollbar.HORIZONTAL)
                return c.isVisible();
        }
        return false;
    }

    @Test
    public void foldersAndFilesShowAndTheButtonsFitTheSelection() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "docs", null);
        AppletHarness.seed(user, "docs\\sub", null);
        AppletHarness.seed(user, "docs\\a.txt", new byte[1234]);
        AppletHarness.seed(user, "empty", null);
        // The name repeated three times is far wider than the file view, so listing docs needs the
        // sideways scrollbar checked below.
        AppletHarness.seed(user, "docs\\" + "a file with a name far wider than the file view".repeat(3) + ".txt", new byte[1]);
        h = AppletHarness.loggedIn(user);
        ButtonControl b = NifAppView.m_button;
        Button deleteFolder = AppletHarness.button("MSG_DELETE_FOLDER");
        assertTrue(h.statuses.contains(NifUtil.str("MSG_CONNECTING")));

        // the root entry is selected: no folder job fits it
        assertTrue(inTree("Home") && inTree("Home\\docs") && inTree("Home\\empty"));
        assertTrue(inFileView("Home"));
        assertFalse(b.m_uploadbutton.isEnabled() || b.m_createdirectorybutton.isEnabled());

        // Clicking Home enables upload and create, while Home itself can be neither deleted nor
        // renamed.
        h.clickTree("Home");
        assertTrue(b.m_uploadbutton.isEnabled() && b.m_createdirectorybutton.isEnabled());
        assertFalse(deleteFolder.isEnabled() || b.m_renamedirectorybutton.isEnabled());
        assertTrue(inFileView("Home\\docs") && inFileView("Home\\empty"));

        // a folder holding a file may not be deleted; an empty one may; a file wider than the view scrolls
        assertFalse(scrollsSideways());
        // Selecting docs lists the long-named file in the file view, which turns the horizontal
        // scrollbar on.
        h.clickTree("Home\\docs");
        assertTrue(scrollsSideways());
        assertTrue(inTree("Home\\docs\\sub"));
        assertTrue(inFileView("Home\\docs\\sub") && inFileView("Home\\docs\\a.txt"));
        // docs holds a.txt, so Delete Folder stays disabled while rename stays allowed.
        assertFalse(deleteFolder.isEnabled());
        assertTrue(b.m_renamedirectorybutton.isEnabled());
        h.clickTree("Home\\empty");
        assertTrue(deleteFolder.isEnabled());

        // a second click on the selected folder collapses it
        h.clickTree("Home\\docs");
        // The first click reselects docs after empty was selected; only the second click, on the
        // already selected folder, collapses it and hides sub.
        h.clickTree("Home\\docs");
        assertFalse(inTree("Home\\docs\\sub"));

        // A click count of 1 selects the file; the status line then begins with its name, the
        // file-size text and the seeded length 1234.
        h.clickFile("Home\\docs\\a.txt", 1);
        assertTrue(h.lastStatus(), h.lastStatus().startsWith("a.txt" + NifUtil.str("MSG_FILESIZE1") + "1234"));
        assertTrue(b.m_downloadbutton.isVisible() && b.m_deletefilebutton.isEnabled() && b.m_renamefilebutton.isEnabled());
        assertFalse(b.m_uploadbutton.isVisible());
        // m_curdoc holds the bare file name, not the Home path.
        assertEquals("a.txt", Item.m_curdoc);
    }

    @Test
    public void refreshReadsTheListingAgain() throws Exception
    {
        String user = AppletHarness.account();
        h = AppletHarness.loggedIn(user);
        // Seeded after login, so the listing already read lacks it until refresh.
        AppletHarness.seed(user, "later.txt", new byte[10]);
        assertNull(TreeControl.checkNameExists("Home\\later.txt"));

        // Cleared so that only statuses from the refresh remain.
        h.statuses.clear();
        AppletHarness.press(NifAppView.m_button.m_refreshbutton);
        h.waitReady();
        assertNotNull(TreeControl.checkNameExists("Home\\later.txt"));
        // After the refresh the session is still logged in, since the button keeps its Logout
        // label.
        assertEquals(NifUtil.str("MSG_LOGOUT"), NifAppView.m_button.m_logoutbutton.getLabel());
    }
}
