/*
 * Checks the data layer's rules in isolation: the JSON model constructors, the API result wrapper,
 * the VAST media lookup and the traffic window of the speed detector. Inputs are built inline or
 * fetched from the test server's url() paths, and each test asserts only on returned values, so no
 * activity is started.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import tw.org.taltalix.mmss.cproject.data.CAd;
import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.CSchedule;
import tw.org.taltalix.mmss.cproject.netapi.ApiResponseWrapper;
import tw.org.taltalix.mmss.cproject.netapi.NetSpeedDetector;
import tw.org.taltalix.mmss.cproject.vast.VASTParser;

/**
 * The parsers, the API's result wrapper, the VAST reader and the speed window.
 */
public class DataRulesTest extends AppTest {

	@Test
	public void parsersKeepWhatCameBeforeAMissingKey() throws Exception {
		// Title is absent, yet the constructor returns normally: no keeps 5 while title and
		// highlights stay null.
		CChannel ch = new CChannel(new JSONObject("{\"no\":\"5\",\"thumbnail\":\"\",\"category\":\"c\"}"));
		assertEquals("5", ch.getNo());
		assertNull(ch.getTitle());
		assertNull(ch.getHighlights());

		// Only bookmark is given, so 3000 is read and the VAST URL stays null.
		CAd ad = new CAd(new JSONObject("{\"bookmark\":3000}"));
		assertEquals(3000, ad.getBookmark());
		assertNull(ad.getVASTUrl());

		// getStartDate is null even though start_date is given, in line with the rule that only
		// keys read before the first missing one are kept.
		CSchedule sch = new CSchedule(new JSONObject("{\"start_date\":\"2026-01-01 10:00:00\"}"));
		assertNull(sch.getVideoId());
		assertNull(sch.getStartDate());

		// chno and events are optional, and so are the metadata's extras.
		CProgram p = new CProgram(new JSONObject("{\"id\":\"9\",\"url\":\"u\",\"thumbnail\":\"null\",\"title\":\"t\","
				+ "\"activated\":\"2026-01-01 10:00:00\",\"metadata\":{\"duration\":60000,\"description\":\"d\",\"category\":\"c\"}}"));
		// This parse completes: thumbnail given as the text "null" comes back empty, absent events
		// give an empty list, and an absent director reads as an empty string.
		assertNull(p.getChNo());
		assertEquals("", p.getThumbnailUrl());
		assertEquals(0, p.getEvents().size());
		assertEquals("", p.getMeta().getDirector());
		assertEquals(60000, p.getMeta().getDuration());
	}

	@Test
	public void resultWrapperSucceedsOnlyOnSuccess() throws Exception {
		// Only a Result of Success counts; Fail keeps its Detail text.
		assertTrue(new ApiResponseWrapper(new JSONObject("{\"Result\":\"Success\"}")).isSucceed());
		ApiResponseWrapper fail = new ApiResponseWrapper(new JSONObject("{\"Result\":\"Fail\",\"Detail\":\"why\"}"));
		assertFalse(fail.isSucceed());
		assertEquals("why", fail.detail);
		// With no Result at all, detail falls back to a fixed connection-error message rather than
		// null.
		ApiResponseWrapper none = new ApiResponseWrapper(new JSONObject());
		assertFalse(none.isSucceed());
		assertEquals("連線錯誤，請檢查您的網路連線！", none.detail);
	}

	@Test
	public void vastGivesTheFirstMediaFileTrimmedOrNull() throws Exception {
		// The first media file of the ad1 document comes back as a plain URL; a non-XML body and a
		// missing path both give null instead of throwing.
		assertEquals(url("/media/ad-ad1.mp4"), VASTParser.getFirstMediaFile(url("/vast/ad1")));
		assertNull(VASTParser.getFirstMediaFile(url("/vast/nothing"))); // not XML
		assertNull(VASTParser.getFirstMediaFile(url("/nothing")));
	}

	@Test
	public void trafficWindowAveragesTheFilledSlots() throws Exception {
		NetSpeedDetector.TrafficWindow w = new NetSpeedDetector.TrafficWindow(1000);
		assertEquals(0, w.getWindowedTraffic());
		// getInvalidSpeed on a window with nothing pushed returns 0 whatever the argument.
		assertEquals(0, w.getInvalidSpeed(5000)); // nothing pushed yet
		w.push(1000);
		w.push(2000);
		// Only filled slots are averaged: (1000 + 2000) / 2 = 1500, not a division by four.
		assertEquals(1500, w.getWindowedTraffic());
		w.push(3000);
		w.push(4000);
		w.push(5000); // four slots: replaces 1000
		// The fifth push drops the oldest value: (2000 + 3000 + 4000 + 5000) / 4 = 3500.
		assertEquals(3500, w.getWindowedTraffic());
		assertTrue(w.isValid());
		// clear empties every slot, so the average returns to 0.
		w.clear();
		assertEquals(0, w.getWindowedTraffic());
	}
}
