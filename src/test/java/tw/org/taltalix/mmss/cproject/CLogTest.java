/*
 * Checks CLog's log file and its send buffer. Both are static state, so @After turns debugging
 * back on and empties the buffer for the next test.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLogTest {
	private File file;

	/** The file CLog named when it loaded: on external storage, as it was then. */
	@Before
	public void logFile() throws Exception {
		// The field is private, so reflection reads it; mkdirs lets the first write create the
		// file.
		Field f = CLog.class.getDeclaredField("sExternalLogFile");
		f.setAccessible(true);
		file = (File) f.get(null);
		file.getParentFile().mkdirs();
	}

	@After
	public void debuggable() {
		CLog.setDebuggable(true);
		CLog.clearSendLog();
	}

	private String written() throws Exception {
		// Returns "" while nothing has been written yet.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Test
	public void writesStampedLinesWithTracesToTheFileAndKeepsTheSendBuffer() throws Exception {
		CLog.d("hello file");
		CLog.e("broken", new IllegalStateException("bad state"));
		String log = written();
		// Each line holds a millisecond timestamp, " | " and the message; (?s) lets . span the
		// file's other lines.
		assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| hello file\n.*"));
		assertTrue(log.contains("| broken\njava.lang.IllegalStateException: bad state\n\tat "));

		CLog.s("first");
		// A null message is stored as the text "null".
		CLog.s(null);
		assertTrue(CLog.hasLogToSend());
		assertEquals("first\nnull\n", CLog.getSendLog());
		CLog.clearSendLog();
		assertFalse(CLog.hasLogToSend());
	}

	@Test
	public void writesNothingWhenOffAndSurvivesAnUnwritableFile() throws Exception {
		// With debugging off the file gets nothing, while the send buffer still collects.
		CLog.setDebuggable(false);
		CLog.w("quiet");
		CLog.s("still sent");
		assertFalse(written().contains("quiet"));
		assertEquals("still sent\n", CLog.getSendLog());

		CLog.setDebuggable(true);
		file.delete();
		// With a directory in place of the file the write fails. i() must not throw, and the
		// directory stays.
		file.mkdirs(); // a folder where the file should be
		CLog.i("lost");
		assertTrue(file.isDirectory());
		file.delete();
	}
}
