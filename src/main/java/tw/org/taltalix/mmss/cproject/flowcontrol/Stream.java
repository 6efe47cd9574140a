/*
 * Represents one HLS variant. Its constructor downloads the variant's media playlist over HTTP and
 * parses it into segment entries, a target duration and a media sequence, resolving relative
 * segment URIs against the playlist URL. Construction therefore blocks on the network and throws
 * IOException when the fetch fails.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Stream {
	public int programId;
	public int bandwidth;
	public int width;
	public int height;
	public String codec;
	public String url;
	public int targetDuration;
	private int mediaSequence;
	private ArrayList<MediaURI> medias = new ArrayList<MediaURI>();
	
	public Stream(int programId,int bandwidth,int width,int height,String codec,String url) throws IOException {
		this.programId = programId;
		this.bandwidth = bandwidth;
		this.width = width;
		this.height = height;
		this.codec = codec;
		this.url = url;
		
		// The same resolving rule as the master playlist: relative entries use the URL minus its
		// last segment, and root-relative ones use the text before the first slash from index 9
		// on.
		String relativeURLPrefix = url.substring(0, url.lastIndexOf("/"));
		String host = url.substring(0, url.indexOf("/", 9));
		
		HttpClient c = new DefaultHttpClient();
		HttpGet req = new HttpGet(url);
		HttpResponse resp = c.execute(req);
		BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
		// Only the leading digits count, so #EXTINF:10.5, gives 10, and a line with no digits
		// after the colon matches no branch.
		Pattern extinf = Pattern.compile("#EXTINF:(\\d+).*"); 
		for(String line = in.readLine();line!=null;line = in.readLine()) {
			Matcher eim = extinf.matcher(line);
			if(eim.matches()) {
				int dur = Integer.parseInt(eim.group(1));
				// The line right after a matching #EXTINF is taken as that segment's URI.
				String infoUrl = in.readLine();
				if (!infoUrl.startsWith("http")) {
					if(infoUrl.startsWith("/")) {
						infoUrl = host + infoUrl;
					} else {
						infoUrl = relativeURLPrefix + "/" + infoUrl;
					}
				}
				medias.add(new MediaURI(dur,infoUrl));
			} else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
				targetDuration = Integer.parseInt(line.substring("#EXT-X-TARGETDURATION:".length()));
			} else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")){
				mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()));
			}
		}
		in.close();
	}

	public String getUrl() {
		return url;
	}

	public ArrayList<MediaURI> getMedias() {
		return medias;
	}

	public int getTargetDuration() {
		return targetDuration;
	}

	public int getMediaSequence() {
		return mediaSequence;
	}
}
