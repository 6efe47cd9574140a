/*
 * Builds the playlist text sent to the player. Header values and segment durations come from one
 * Stream, while each segment URI points at the local /streaming path with its index.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

public class VirtualStream {
	private StringBuilder out = new StringBuilder();
	public VirtualStream(Stream sampleStream, int port){
		out.append("#EXTM3U\n");
        out.append("#EXT-X-TARGETDURATION:");
        out.append(sampleStream.getTargetDuration());
        out.append("\n");
        out.append("#EXT-X-MEDIA-SEQUENCE:");
        out.append(sampleStream.getMediaSequence());
        out.append("\n");

        int size = sampleStream.getMedias().size();
        for(int seq=0;seq<size;seq++){
        	MediaURI media = sampleStream.getMedias().get(seq);
        	out.append("#EXTINF:");
        	out.append(media.duration);
        	out.append(",\n");
        	out.append("http://localhost:");
        	out.append(port);
        	out.append("/streaming?seq=");
        	out.append(seq);
        	out.append("\n");
        }
        // The end tag marks the list as complete, so the player does not reload it.
        out.append("#EXT-X-ENDLIST\n");
	}
	public String build(){
		return out.toString();
	}
}
