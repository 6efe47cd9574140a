/*
 * Holder for a channel's program list and schedule; CChannel fills the public fields, and the
 * getters return those same lists.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.util.List;

public class CChannelContent  {
	//tie with JSON channel object
	
	public List<CProgram> videos;
	public List<CSchedule> schedule;
	
	public List<CProgram> getPrograms() {
		return videos;
	}

	public List<CSchedule> getSchedule() {
		return schedule;
	}
}
