class LoginThread extends Thread {
		
	public void run() {
		NifUtil.netscapeEnablePriviledge();
		if (NifAppView.login() == 0) NifAppView.loadDirectory();
		// The login button comes back only when login was cancelled or failed, after the
		// directory load has been tried.
		if(!NifAppView.bLoggedIn) NifAppView.m_button.showLoginButton();
	}
}
