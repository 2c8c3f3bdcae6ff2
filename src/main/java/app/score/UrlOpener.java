/*
 * Thread that asks the platform to open a fixed address, then ends the MIDlet.
 */
package app.score;

import dorvaTor.GameMIDlet;
import dorvaTor.MainCanvas;

/**
 * URL启动线程
 */
public final class UrlOpener extends Thread {

	private String url = "";

	public UrlOpener() {
	}

	public UrlOpener(MainCanvas canvas, int type) {
		if (type == 0) {
			url = "http://games.example/";
		} else if (type == 1) {
			url = "http://games.example/";
		}
	}

	/**
	 *  (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		try {

			GameMIDlet.instance.platformRequest(url);
			// The MIDlet ends right after the request, whether or not it opened anything.
			GameMIDlet.instance.notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
