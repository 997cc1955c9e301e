class LoginThread extends Thread {
		
	public void run() {
		NifUtil.netscapeEnablePriviledge();
		NifAppView.login();
		NifAppView.loadDirectory();
		// The login button comes back only when login failed, after the directory load has been
		// tried.
		if(!NifAppView.bLoggedIn) NifAppView.m_button.showLoginButton();
	}
}
