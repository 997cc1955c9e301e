/**
 * Shows the given FrameDownload from a separate thread, after the privilege call.
 */
class DownloadThread extends Thread {
    FrameDownload m_download;
    
    public DownloadThread(FrameDownload download) {
	m_download = download;
    }
    
    public void run() {
        NifUtil.netscapeEnablePriviledge();
	m_download.setVisible(true);
    }
}
