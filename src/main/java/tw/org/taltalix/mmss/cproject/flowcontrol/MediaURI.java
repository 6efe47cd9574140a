/*
 * Holds one media segment: its whole-second duration and its resolved URI.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

public class MediaURI {
	public int duration;
	public String url;

	public MediaURI(int duration, String url) {
		this.duration = duration;
		this.url = url;
	}
}
