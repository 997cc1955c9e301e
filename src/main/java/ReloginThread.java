/**
 * Enables privileges, reloads the directory, and shows the login button on failure.
 */
class ReloginThread extends Thread
{
    public void run()
        {
        NifUtil.netscapeEnablePriviledge();

        NifAppView.loadDirectory();
        if(NifAppView.bLoggedIn==false) NifAppView.m_button.showLoginButton();
        }
}
