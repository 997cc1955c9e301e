import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** Jobs 2, 3, 13 and 15: log in, a new account, log out and in again, and the session's end. */
public class LoginTest
{
    AppletHarness h;

    @After
    public void close()
    {
        h.close();
    }

    static void fillLogin(String user, String password, String passPhrase)
    {
        FrameLogin login = AppletHarness.waitWindow(FrameLogin.class);
        AppletHarness.waitFor("its pipe", () -> login.pipeIn != null);
        login.textFieldUserName.setText(user);
        login.textFieldPassWord.setText(password);
        login.textFieldPassPhrase.setText(passPhrase);
        AppletHarness.click(login.buttonOK);
    }

    @Test
    public void loginDialogStaysOpenUntilEveryFieldIsFilled() throws Exception
    {
        String user = AppletHarness.account();
        h = new AppletHarness();
        fillLogin(user, "", "");
        assertTrue(NifAppView.framelogin.isShowing());

        fillLogin(user, "secret", "");
        h.waitReady();
        assertFalse(NifAppView.framelogin.isShowing());
        assertNotNull(TreeControl.checkNameExists("Home"));
    }

    /** Each failure ends in its alert, and the Login button is there to try again. */
    void assertLoginFails(String alert)
    {
        assertEquals(NifUtil.str(alert), AppletHarness.answer(true));
        AppletHarness.waitFor("the Login button", () -> NifAppView.m_button.m_logoutbutton.isVisible()
                              && NifAppView.m_button.m_logoutbutton.getLabel().equals(NifUtil.str("MSG_LOGIN"))
                              && NifAppView.m_button.m_enabled);
        assertFalse(NifAppView.bLoggedIn);
    }

    @Test
    public void wrongPasswordUnknownUserAndNoServerEachFail() throws Exception
    {
        h = new AppletHarness("user", AppletHarness.account(), "password", "wrong");
        assertLoginFails("MSG_AUTHENTICATION_FAILED");
        h.close();

        h = new AppletHarness("user", "nobody", "password", "secret");
        assertLoginFails("MSG_NO_SUCH_USER");
        h.close();

        ServerSocket free = new ServerSocket(0);
        int closedPort = free.getLocalPort();
        free.close();
        h = new AppletHarness("user", AppletHarness.account(), "password", "secret", "port", "" + closedPort);
        assertLoginFails("MSG_SERVER_ACCESS_FAILED");
    }

    @Test
    public void firstLoginAsksThePassPhraseTwiceAndBlankMeansUnencrypted() throws Exception
    {
        String user = AppletHarness.newUser();
        h = new AppletHarness("user", user, "password", "secret");
        AppletHarness.answerNewUser("one", "two");
        FrameNewUser dialog = NIDIO.frameNewUser;
        AppletHarness.waitFor("the mismatch", () -> dialog.label3.getText().equals(NifUtil.str("MSG_NEWUSER_PASSPHRASE_MISMATCH")));
        assertTrue(dialog.isShowing());

        AppletHarness.answerNewUser("", "");
        h.waitReady();
        assertEquals(0, AppletHarness.server.m_accounts.get(user).block0);
    }

    @Test
    public void logoutEmptiesTheViewAndLoginWorksAgain() throws Exception
    {
        String user = AppletHarness.account();
        h = AppletHarness.loggedIn(user);
        AppletHarness.press(NifAppView.m_button.m_logoutbutton);

        assertEquals(NifUtil.str("MSG_LOGIN"), NifAppView.m_button.m_logoutbutton.getLabel());
        assertFalse(NifAppView.m_button.m_refreshbutton.isVisible());
        assertEquals(null, TreeControl.rootEntry());

        h.statuses.clear();
        AppletHarness.press(NifAppView.m_button.m_logoutbutton);
        fillLogin(user, "secret", "");
        h.waitReady();
        assertNotNull(TreeControl.checkNameExists("Home"));
        assertEquals(NifUtil.str("MSG_LOGOUT"), NifAppView.m_button.m_logoutbutton.getLabel());
    }

    @Test
    public void stopLogsTheSessionOutOnTheServer() throws Exception
    {
        h = AppletHarness.loggedIn(AppletHarness.account());
        int sessions = AppletHarness.server.m_sessions.size();
        h.applet.stop();
        AppletHarness.waitFor("the logout", () -> AppletHarness.server.m_sessions.size() == sessions - 1);
    }
}
