/*
 * Checked exception that carries only a text message for download failures.
 */
package cc.solrelor.downloader.error;

public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String msg) {
		super(msg);
	}

}
