/*
 * Creates a new account with a pass phrase, uploads a file into a new folder, and inspects the
 * server's stored nodes to check that no name or content equals its plain form. It then refreshes
 * and downloads to confirm the client shows and returns the data in clear. Finally it reopens the
 * applet with a wrong pass phrase and then with none, expecting an authentication failure both
 * times.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** With a pass phrase, names and contents are stored encrypted and shown and downloaded in clear. */
public class EncryptedAccountTest
{
    AppletHarness h;

    @After
    public void close()
    {
        h.close();
    }

    @Test
    public void namesAndContentsAreStoredEncryptedAndAWrongPassPhraseFails() throws Exception
    {
        String user = AppletHarness.newUser();
        // The harness takes parameter name and value pairs. The new-user dialog is answered with
        // the same phrase twice, and the encrypted ready status confirms the account uses
        // encryption.
        h = new AppletHarness("user", user, "password", "secret", "passphrase", "open sesame");
        AppletHarness.answerNewUser("open sesame", "open sesame");
        h.waitStatus(NifUtil.str("MSG_READY_ENC"));

        h.clickTree("Home");
        AppletHarness.acceptedName(NifAppView.m_button.m_createdirectorybutton, "Private", "Home\\Private");
        h.clickTree("Home\\Private");
        File local = AppletHarness.tempFile("Plan.txt", 33333);
        byte[] data = Files.readAllBytes(local.toPath());
        AppletHarness.press(NifAppView.m_button.m_uploadbutton);
        AppletHarness.chooseFile(local);
        // The upload runs in the background, so the test waits until the item appears and the
        // applet is idle before reading the server's nodes.
        AppletHarness.waitFor("the upload", () -> TreeControl.checkNameExists("Home\\Private\\Plan.txt") != null);
        AppletHarness.waitIdle();

        // the server holds neither name nor content in clear
        NIDServer.Account account = AppletHarness.server.m_accounts.get(user);
        // The buffer is sized for the 7 characters of "Private"; converting the name without
        // encryption gives the form a clear name would take, and no stored node may equal it.
        byte[] plainName = new byte[NIDIO.FM_MAP_LEN(7)];
        new NIDIO().convertToServerName(plainName, 0, "Private");
        for (NIDServer.Node node : account.nodes.values())
        {
            assertFalse(Arrays.equals(plainName, node.name));
            if (!node.dir)
            {
                assertEquals(33333, node.length);
                // 33333 bytes need 4167 blocks of 8, which is 33336 stored bytes, while length
                // keeps the true size.
                assertEquals(33336, node.data.length);     // whole 8-byte blocks
                // Only the first 33333 stored bytes are compared with the plain content, and they
                // must differ.
                assertFalse(Arrays.equals(data, Arrays.copyOf(node.data, 33333)));
            }
        }

        // read again from the server: in clear, and the download has the same bytes
        h.statuses.clear();
        AppletHarness.press(NifAppView.m_button.m_refreshbutton);
        h.waitStatus(NifUtil.str("MSG_READY_ENC"));
        assertNotNull(TreeControl.checkNameExists("Home\\Private\\Plan.txt"));
        h.clickTree("Home\\Private");
        h.clickFile("Home\\Private\\Plan.txt", 1);
        File back = new File(local.getParentFile(), "back.txt");
        AppletHarness.press(NifAppView.m_button.m_downloadbutton);
        AppletHarness.chooseFile(back);
        AppletHarness.waitFor("the download", () -> back.length() == data.length);
        AppletHarness.waitIdle();
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // Closed so that a second applet can be started against the same account.
        h.close();

        // The phrase differs by one character; answer(true) returns the text of the alert it
        // dismisses.
        h = new AppletHarness("user", user, "password", "secret", "passphrase", "open sesame!");
        assertEquals(NifUtil.str("MSG_AUTHENTICATION_FAILED"), AppletHarness.answer(true));
        h.close();

        // Without any pass phrase, logging in to the encrypted account fails as well.
        h = new AppletHarness("user", user, "password", "secret");
        assertEquals(NifUtil.str("MSG_AUTHENTICATION_FAILED"), AppletHarness.answer(true));
    }
}
