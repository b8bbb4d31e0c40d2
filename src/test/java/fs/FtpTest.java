/*
 * Checks two FTP parsers: UnixRemoteFile, which reads a Unix "ls -l" line into a name, a size, a
 * symlink flag and a time, and PasvInfo, which reads a PASV reply's comma-separated numbers into a
 * dotted address and a port.
 */
package fs;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The FTP helpers of the fs library: a directory listing line and a PASV answer. */
public class FtpTest {
	@Test
	public void listingLineGivesNameSizeAndType() {
		UnixRemoteFile f = new UnixRemoteFile("-rw-r--r--   1 ftp  ftp   1024 Feb  5  2002 notes.txt");
		assertEquals("notes.txt", f.fileName);
		assertEquals(1024, f.attrs.size);
		assertFalse(f.attrs.isSymLink());
		UnixRemoteFile l = new UnixRemoteFile("lrwxrwxrwx 1 root root 7 Feb 5 14:10 pub -> /srv/pub");
		assertEquals("pub", l.fileName);
		assertTrue(l.attrs.isSymLink());
		// This listing uses the numeric "2008-08-10 14:10" date form instead of "Feb  5  2002".
		UnixRemoteFile n = new UnixRemoteFile("-rw------- 1 user user  1652  2008-08-10 14:10 b.back");
		assertEquals("b.back", n.fileName);
		// The expected time is built in the default time zone, so the parser must read listing
		// times as local time.
		assertEquals(new GregorianCalendar(2008, Calendar.AUGUST, 10, 14, 10).getTimeInMillis(), n.attrs.time);
	}

	@Test
	public void timeWithoutYearIsTheLastPastOne() {
		// ls shows a time instead of the year for a recent file: two days ahead is last year's
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		String month = new java.text.SimpleDateFormat("MMM", java.util.Locale.ENGLISH).format(c.getTime());
		UnixRemoteFile f = new UnixRemoteFile("-rw-r--r-- 1 a a 1 " + month + " " + c.get(Calendar.DAY_OF_MONTH) + " 12:00 f");
		Calendar t = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 0);
		// A year is taken off only when this year's date is still ahead. On 30 December, two days
		// ahead is 1 January, which has already passed this year, so the year stays.
		if (t.after(Calendar.getInstance())) t.add(Calendar.YEAR, -1);
		assertEquals(t.getTimeInMillis(), f.attrs.time);
	}

	@Test
	public void pasvAnswerGivesAddressAndPort() throws Exception {
		PasvInfo p = new PasvInfo("127,0,0,1,4,1");
		assertEquals("127.0.0.1", p.ip);
		// The port is the fifth number times 256 plus the sixth: 4 * 256 + 1 = 1025.
		assertEquals(4 * 256 + 1, p.port);
		try {
			// Four numbers with no port must be refused with FtpProtocolException.
			new PasvInfo("127,0,0,1");
			fail();
		} catch (FtpProtocolException e) {
		}
	}
}
