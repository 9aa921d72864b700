package app.game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Opens URLs through MIDlet.platformRequest, either on a new thread or on the
 * calling thread.
 */
public class UrlLauncher implements Runnable {
	private static UrlLauncher instance;
	private MIDlet midlet;
	private String url;

	private UrlLauncher() {
	}

	/**
	 * The single instance is created on first use.
	 */
	public static UrlLauncher getInstance() {
		if (instance == null)
			instance = new UrlLauncher();
		return instance;
	}

	public void launch(MIDlet midlet, String url) {
		launch(midlet, url, true);
	}

	public void launch(MIDlet midlet, String url, boolean onNewThread) {
		// The launch thread reads these fields when it runs, so they hold whatever the latest
		// launch call stored.
		this.midlet = midlet;
		this.url = url;

		// When onNewThread is true, platformRequest runs on a new thread and the caller returns at once.
		// Otherwise the request runs on the calling thread.
		if (onNewThread) {
			new Thread(this).start();
		} else {
			openUrl();
		}
	}

	public void run() {
		openUrl();
	}

	private void openUrl() {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
