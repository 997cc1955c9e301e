/**
 * Runs NIDIO_Close on a new NIDIO off the calling thread.
 */
class CloseThread extends Thread {
    public void run() {
        NifUtil.netscapeEnablePriviledge();
	
	NIDIO nidio = new NIDIO();
	nidio.NIDIO_Close();
    }
}
