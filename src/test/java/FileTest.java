/*
 * Exercises the file jobs of a logged-in applet against the test server. These are download by
 * button and by double click, upload with the stored copy compared byte for byte, replacement
 * after a yes, refusal when the name is a folder or the quota is reached, renaming with name
 * checks, and deletion after confirmation. Each test seeds the account, logs in and selects Home
 * or a file. It then waits for the background work to finish before checking both the tree items
 * and the nodes the server stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Button;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Download, upload, rename and delete a file. */
public class FileTest
{
    AppletHarness h;

    @After
    public void close()
    {
        h.close();
    }

    /**
     * Waits until the file on disk reaches the expected length and then until the applet is idle,
     * so its bytes are read only once writing has ended.
     */
    static void waitWritten(File file, int length)
    {
        AppletHarness.waitFor(file + " written", () -> file.length() == length);
        AppletHarness.waitIdle();
    }

    /** Presses Upload with Home selected and chooses the file. */
    static void upload(File file)
    {
        // Callers select Home first, since Upload is disabled until a folder is selected; the file
        // chooser that Upload opens is answered with the given file.
        AppletHarness.press(NifAppView.m_button.m_uploadbutton);
        AppletHarness.chooseFile(file);
    }

    @Test
    public void downloadWritesTheSameBytesByButtonAndByDoubleClick() throws Exception
    {
        String user = AppletHarness.account();
        // The content of a 70000-byte temporary file is seeded as report.bin and kept for
        // comparison.
        byte[] data = Files.readAllBytes(AppletHarness.tempFile("report.bin", 70000).toPath());
        AppletHarness.seed(user, "report.bin", data);
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");
        h.clickFile("Home\\report.bin", 1);

        // The zero-length temporary file only locates the temporary folder, where the download
        // target is a new file.
        File saved = new File(AppletHarness.tempFile("x", 0).getParentFile(), "saved.bin");
        AppletHarness.press(NifAppView.m_button.m_downloadbutton);
        AppletHarness.chooseFile(saved);
        waitWritten(saved, data.length);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

        File again = new File(saved.getParentFile(), "again.bin");
        // A click count of 2 starts the download straight away, and the file chooser that opens is
        // answered without pressing the button.
        h.clickFile("Home\\report.bin", 2);
        AppletHarness.chooseFile(again);
        waitWritten(again, data.length);
        assertArrayEquals(data, Files.readAllBytes(again.toPath()));
    }

    @Test
    public void uploadedFileIsStoredAndCanAtOnceBeDownloaded() throws Exception
    {
        String user = AppletHarness.account();
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");
        File local = AppletHarness.tempFile("up.bin", 40000);
        upload(local);
        AppletHarness.waitFor("the upload", () -> TreeControl.checkNameExists("Home\\up.bin") != null);
        AppletHarness.waitIdle();

        Item item = TreeControl.checkNameExists("Home\\up.bin");
        // The tree item carries the uploaded length and the id the server assigned, which must
        // match the stored node.
        assertEquals(40000, item.m_length);
        NIDServer.Node stored = AppletHarness.stored(user, "up.bin");
        assertEquals(stored.id, item.m_id);
        assertArrayEquals(Files.readAllBytes(local.toPath()), stored.data);

        // Downloaded at once without a refresh, using the item created by the upload.
        h.clickFile("Home\\up.bin", 1);
        File back = new File(local.getParentFile(), "back.bin");
        AppletHarness.press(NifAppView.m_button.m_downloadbutton);
        AppletHarness.chooseFile(back);
        waitWritten(back, 40000);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(back.toPath()));
    }

    @Test
    public void uploadAsksBeforeReplacingAndRefusesAFolderOrAFullQuota() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "same.bin", new byte[20000]);
        AppletHarness.seed(user, "dir", null);
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");
        // Same name as the seeded file but 30000 bytes, so uploading it asks before overwriting.
        File newer = AppletHarness.tempFile("same.bin", 30000);

        upload(newer);
        // Answering no leaves the stored copy at its seeded 20000 bytes.
        assertEquals(NifUtil.str("MSG_UPLOAD_OW1") + "same.bin" + NifUtil.str("MSG_UPLOAD_OW2"), AppletHarness.answer(false));
        AppletHarness.waitIdle();
        assertEquals(20000, AppletHarness.stored(user, "same.bin").length);

        upload(newer);
        AppletHarness.answer(true);
        // After a yes the item's length becomes 30000 once the replacement ends.
        AppletHarness.waitFor("the replacement", () -> TreeControl.checkNameExists("Home\\same.bin").m_length == 30000);
        AppletHarness.waitIdle();
        assertArrayEquals(Files.readAllBytes(newer.toPath()), AppletHarness.stored(user, "same.bin").data);

        // A local file named like the seeded folder dir cannot replace it, and the alert is the
        // plain upload failure.
        upload(AppletHarness.tempFile("dir", 10));
        assertEquals(NifUtil.str("MSG_UPLOAD_FAILED"), AppletHarness.answer(true));
        AppletHarness.waitIdle();

        // A file as large as the whole quota is refused, and neither the server nor the tree keeps
        // an entry for it.
        upload(AppletHarness.tempFile("huge.bin", AppletHarness.QUOTA));
        assertEquals(NifUtil.str("MSG_UPLOAD_FAILED"), AppletHarness.answer(true));
        AppletHarness.waitIdle();
        assertNull(AppletHarness.stored(user, "huge.bin"));
        assertNull(TreeControl.checkNameExists("Home\\huge.bin"));
    }

    @Test
    public void renameFileRefusesABadOrTakenNameThenRenames() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "a.txt", new byte[5]);
        AppletHarness.seed(user, "b.txt", new byte[6]);
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");
        h.clickFile("Home\\a.txt", 1);

        Button rename = NifAppView.m_button.m_renamefilebutton;
        // Names compare without regard to case, so B.TXT collides with b.txt.
        assertEquals(NifUtil.str("MSG_RENAME_FILE_EXISTS"), AppletHarness.refusedName(rename, "B.TXT"));
        // The question mark makes the name invalid; the alert quotes the rejected name between its
        // two message parts.
        assertEquals(NifUtil.str("MSG_INVALID_FILE_NAME1") + "a?.txt" + NifUtil.str("MSG_INVALID_FILE_NAME2"),
                     AppletHarness.refusedName(rename, "a?.txt"));
        AppletHarness.acceptedName(rename, "Report.txt", "Home\\Report.txt");
        // Renaming removes the old path from the tree and the old node from the server.
        assertNull(TreeControl.checkNameExists("Home\\a.txt"));
        assertNotNull(AppletHarness.stored(user, "Report.txt"));
        assertNull(AppletHarness.stored(user, "a.txt"));
    }

    @Test
    public void deleteFileOnlyAfterYes() throws Exception
    {
        String user = AppletHarness.account();
        AppletHarness.seed(user, "old.txt", new byte[5]);
        h = AppletHarness.loggedIn(user);
        h.clickTree("Home");
        h.clickFile("Home\\old.txt", 1);

        AppletHarness.press(NifAppView.m_button.m_deletefilebutton);
        // Answering no keeps the file on the server.
        assertEquals(NifUtil.str("MSG_DELETE_Q1") + "old.txt" + NifUtil.str("MSG_DELETE_Q2"), AppletHarness.answer(false));
        AppletHarness.waitIdle();
        assertNotNull(AppletHarness.stored(user, "old.txt"));

        AppletHarness.press(NifAppView.m_button.m_deletefilebutton);
        AppletHarness.answer(true);
        // Yes removes the item once the background delete ends.
        AppletHarness.waitFor("the delete", () -> TreeControl.checkNameExists("Home\\old.txt") == null);
        AppletHarness.waitIdle();
        assertNull(AppletHarness.stored(user, "old.txt"));
        // its folder is selected
        assertSame(TreeControl.checkNameExists("Home"), Item.m_curitem);
    }
}
