import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** Log in, a new account, log out and in again, and the session's end. */
public class LoginTest
{
    AppletHarness h;

    @After
    public void close()
    {
        h.close();
    }

    /** The login dialog, once the thread that showed it waits on its pipe. */
    static FrameLogin loginWindow()
    {
        FrameLogin login = AppletHarness.waitWindow(FrameLogin.class);
        AppletHarness.waitFor("its pipe", () -> login.pipeIn != null);
        return login;
    }

    /** Fills the login dialog; server, as typed ("host:port"), is left as the dialog shows it when null. */
    static void fillLogin(String user, String password, String passPhrase, String server)
    {
        FrameLogin login = loginWindow();
        login.textFieldUserName.setText(user);
        login.textFieldPassWord.setText(password);
        login.textFieldPassPhrase.setText(passPhrase);
        if (server != null)
            login.textFieldHostServerIP.setText(server);
        AppletHarness.click(login.buttonOK);
    }

    /** Closes the login dialog as its window's close box does; no login is tried, and the Login button comes back. */
    void closeLogin()
    {
        FrameLogin login = loginWindow();
        login.dispatchEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSING));
        waitLoginButton();
        assertFalse(h.statuses.contains(NifUtil.str("MSG_CONNECTING")));
        AppletHarness.press(NifAppView.m_button.m_logoutbutton);
    }

    @Test
    public void loginDialogStaysOpenUntilEveryFieldIsFilledOrClosed() throws Exception
    {
        String user = AppletHarness.account();
        h = new AppletHarness();
        closeLogin();
        fillLogin(user, "", "", null);
        assertTrue(NifAppView.framelogin.isShowing());
        closeLogin();

        fillLogin(user, "secret", "", null);
        h.waitReady();
        assertFalse(NifAppView.framelogin.isShowing());
        assertNotNull(TreeControl.checkNameExists("Home"));
    }

    /** Each failure ends in its alert, and the Login button is there to try again. */
    void assertLoginFails(String alert)
    {
        assertEquals(NifUtil.str(alert), AppletHarness.answer(true));
        waitLoginButton();
        assertFalse(NifAppView.bLoggedIn);
    }

    /** Once the applet's threads are done, the Login button is there. */
    static void waitLoginButton()
    {
        AppletHarness.waitIdle();
        assertTrue(NifAppView.m_button.m_logoutbutton.isVisible());
        assertEquals(NifUtil.str("MSG_LOGIN"), NifAppView.m_button.m_logoutbutton.getLabel());
    }

    /** In one page each failure shows its own alert, not one of an earlier attempt, and a right login still works. */
    @Test
    public void unknownUserNoServerAndWrongPasswordEachFailWithTheirOwnAlert() throws Exception
    {
        String user = AppletHarness.account();
        h = new AppletHarness();
        fillLogin("nobody", "secret", "", null);
        assertLoginFails("MSG_NO_SUCH_USER");

        ServerSocket free = new ServerSocket(0);
        int closedPort = free.getLocalPort();
        free.close();
        AppletHarness.press(NifAppView.m_button.m_logoutbutton);
        fillLogin(user, "secret", "", "127.0.0.1:" + closedPort);
        assertLoginFails("MSG_SERVER_ACCESS_FAILED");

        AppletHarness.press(NifAppView.m_button.m_logoutbutton);
        fillLogin(user, "wrong", "", "127.0.0.1:" + AppletHarness.port);
        assertLoginFails("MSG_AUTHENTICATION_FAILED");

        AppletHarness.press(NifAppView.m_button.m_logoutbutton);
        fillLogin(user, "secret", "", null);
        h.waitReady();
        assertNotNull(TreeControl.checkNameExists("Home"));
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
        fillLogin(user, "secret", "", null);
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
