/*
 * Drives the folder buttons of a logged-in applet. It covers creating with checks for taken and
 * invalid names, closing the create dialog with Escape, renaming with a taken-name check, and
 * deleting, which the tests allow only for a folder with no file beneath it at any depth. Results
 * are checked both in the client's tree and in the nodes the server stores for the account.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

/** Create, rename and delete a folder. */
public class FolderTest
{
    AppletHarness h;

    @After
    public void close()
    {
        h.close();
    }

    @Test
    public void createFolderRefusesABadOrTakenNameThenCreates() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "docs", null);
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");

        Button create = NifAppView.m_button.m_createdirectorybutton;
        // DOCS matches the seeded docs regardless of case, so creating it is refused.
        assertEquals(NifUtil.str("MSG_CREATE_ALREADY_EXISTS"), AppletHarness.refusedName(create, "DOCS"));
        // A colon makes the folder name invalid, and the alert quotes that name between its two
        // message parts.
        assertEquals(NifUtil.str("MSG_INVALID_FOLDER_NAME1") + "a:b" + NifUtil.str("MSG_INVALID_FOLDER_NAME2"),
                     AppletHarness.refusedName(create, "a:b"));
        // A semicolon and a space are accepted in a folder name.
        AppletHarness.acceptedName(create, "Photos; 2002", "Home\\Photos; 2002");
        NIDServer.Node stored = AppletHarness.stored(user, "Photos; 2002");
        assertTrue(stored.dir);
        // The tree item carries the id the server gave the new node, and BrowseTest.inTree
        // confirms it is laid out in the tree.
        assertEquals(stored.id, TreeControl.checkNameExists("Home\\Photos; 2002").m_id);
        assertTrue(BrowseTest.inTree("Home\\Photos; 2002"));
    }

    @Test
    public void escapeInTheCreateDialogClosesItAsCancelDoes() throws Exception
    {
        String user = AppletHarness.account();
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");

        Button create = NifAppView.m_button.m_createdirectorybutton;
        AppletHarness.press(create);
        FrameCommonDialog d = AppletHarness.waitWindow(FrameCommonDialog.class);
        d.textFieldEdit1.setText("old");
        // Escape is sent as a key press on the text field itself; the dialog must close, the
        // create button must be enabled again and nothing may be created.
        d.textFieldEdit1.dispatchEvent(new KeyEvent(d.textFieldEdit1, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                                    0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        assertFalse(d.isShowing());
        assertTrue(create.isEnabled());
        assertNull(TreeControl.checkNameExists("Home\\old"));
        assertNull(AppletHarness.stored(user, "old"));
    }

    @Test
    public void renameFolderRefusesATakenNameThenRenames() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "old", null);
        AppletHarness.seed(user, "other", null);
        h = AppletHarness.loggedIn(user);
        // Selecting the folder directly in the tree enables rename, so Home need not be clicked
        // first.
        h.clickTree("Home\\old");

        Button rename = NifAppView.m_button.m_renamedirectorybutton;
        // Other differs from other only in case and is refused.
        assertEquals(NifUtil.str("MSG_RENAME_FOLDER_EXISTS"), AppletHarness.refusedName(rename, "Other"));
        AppletHarness.acceptedName(rename, "New", "Home\\New");
        assertNull(TreeControl.checkNameExists("Home\\old"));
        assertNotNull(AppletHarness.stored(user, "New"));
        assertNull(AppletHarness.stored(user, "old"));
    }

    @Test
    public void onlyAFolderWithoutFilesIsDeletedAfterYes() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "full", null);
        AppletHarness.seed(user, "full\\inner", null);
        // The only file lies two levels down, under full\inner, yet full still may not be deleted.
        AppletHarness.seed(user, "full\\inner\\f.txt", new byte[3]);
        AppletHarness.seed(user, "gone", null);
        // gone holds only an empty subfolder, so it may be deleted.
        AppletHarness.seed(user, "gone\\empty", null);
        h = AppletHarness.loggedIn(user);

        h.clickTree("Home\\full");
        assertFalse(AppletHarness.button("MSG_DELETE_FOLDER").isEnabled());

        h.clickTree("Home\\gone");
        AppletHarness.press(AppletHarness.button("MSG_DELETE_FOLDER"));
        assertEquals(NifUtil.str("MSG_DELETE_Q1") + "gone" + NifUtil.str("MSG_DELETE_Q2"), AppletHarness.answer(true));
        AppletHarness.waitFor("the delete", () -> TreeControl.checkNameExists("Home\\gone") == null);
        AppletHarness.waitIdle();
        assertNull(AppletHarness.stored(user, "gone"));
        // The file in the other folder is untouched by the delete.
        assertNotNull(AppletHarness.stored(user, "full\\inner\\f.txt"));
        // After the delete the parent Home becomes the selected item.
        assertSame(TreeControl.checkNameExists("Home"), Item.m_curitem);
    }
}
