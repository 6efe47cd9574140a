package tw.org.taltalix.mmss.cproject.vast;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tw.org.taltalix.mmss.cproject.CLog;

/**
 * Reads VAST ad documents.
 */
public class VASTParser {

	/**
	 * Blocks on the network, so call it off the UI thread.
	 * 
	 * @return the trimmed text of the document's first MediaFile element, or null when the
	 *         document can't be fetched, isn't XML or has none
	 */
	public static String getFirstMediaFile(String vastUrl) {
		try {
			HttpResponse resp = new DefaultHttpClient().execute(new HttpGet(vastUrl));
			InputStream in = resp.getEntity().getContent();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			NodeList mediaFiles = doc.getElementsByTagName("MediaFile");
			if (mediaFiles.getLength() == 0) {
				CLog.w("No MediaFile in VAST " + vastUrl);
				return null;
			}
			return mediaFiles.item(0).getTextContent().trim();
		} catch (Exception e) {
			CLog.e("Error while reading VAST " + vastUrl, e);
			return null;
		}
	}
}
