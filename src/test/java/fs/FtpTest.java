package fs;

import static org.junit.Assert.*;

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
	}

	@Test
	public void pasvAnswerGivesAddressAndPort() throws Exception {
		PasvInfo p = new PasvInfo("127,0,0,1,4,1");
		assertEquals("127.0.0.1", p.ip);
		assertEquals(4 * 256 + 1, p.port);
		try {
			new PasvInfo("127,0,0,1");
			fail();
		} catch (FtpProtocolException e) {
		}
	}
}
