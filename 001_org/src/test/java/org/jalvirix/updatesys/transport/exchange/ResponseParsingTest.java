/*
 * Round-trips each server answer: a response is built from values, turned into text by getBytes,
 * split into CRLF lines and read back by the constructor that takes lines, then its fields are
 * compared.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The CRLF lines of the server's answers, as written by ServerResponse.getBytes and read back by the client.
 */
public class ResponseParsingTest {

    /**
     * Decodes as UTF-8 and splits on CRLF, giving the array that the reading constructors take.
     */
    private static String[] lines(ServerResponse r) throws Exception {
        return new String(r.getBytes(), "UTF-8").split("\r\n");
    }

    @Test
    public void packageResponseWithAndWithoutChangelogLine() throws Exception {
        // Each entry is a priority, then a comma, then the URL.
        DownloadUrlList urls = DownloadUrlList.parse(new String[] { "100,http://a/p", "50,http://b/p" });
        PackageResponse plain = new PackageResponse(lines(new PackageResponse(9, "ab", 100, 300, true, urls)));
        assertEquals(9, plain.getDestRevision());
        assertEquals(300, plain.getContentSize());
        assertTrue(plain.isEncrypted());
        // Without setChangeLog no changelog line is written, so the changelog URLs read back as
        // null.
        assertNull(plain.getChangeLogUrls());
        assertEquals(2, plain.getUrls().size());
        assertEquals("http://b/p", plain.getUrls().get(1).getUrl());
        // Mirror order is kept: the second entry comes back second, with priority 50.
        assertEquals(50, plain.getUrls().get(1).getPriority());

        PackageResponse withLog = new PackageResponse(9, "ab", 100, 300, false, urls);
        withLog.setChangeLog("cd", 10, 20, DownloadUrlList.parse(new String[] { "100,http://c/log" }));
        PackageResponse read = new PackageResponse(lines(withLog));
        assertFalse(read.isEncrypted());
        assertEquals("cd", read.getChangeLogHash());
        assertEquals("http://c/log", read.getChangeLogUrls().get(0).getUrl());
        // Both mirrors still read back when the changelog line is present.
        assertEquals(2, read.getUrls().size());
    }

    @Test
    public void resetUrlsBringsBackMirrorsTakenFromTheList() throws Exception {
        PackageResponse r = new PackageResponse(lines(new PackageResponse(1, "ab", 1, 1, false, DownloadUrlList.parse(new String[] { "100,http://a/p" }))));
        r.getUrls().remove(0);
        // resetUrls brings back the mirror removed from the live list.
        r.resetUrls();
        assertEquals(1, r.getUrls().size());
    }

    @Test
    public void waitErrorEmptyAndIdsAnswers() throws Exception {
        WaitResponse w = new WaitResponse(lines(new WaitResponse(4, 500, 1000)));
        assertEquals(500, w.getCheckInterval());
        assertEquals(1000, w.getEta());
        // The same answer with an ETA of 5000 instead of 1000 reads back as -1.
        assertEquals(-1, new WaitResponse(lines(new WaitResponse(4, 500, 5000))).getEta());
        assertEquals(ErrorCode.LOCKED, new ErrorResponse(lines(new ErrorResponse(4, ErrorCode.LOCKED))).getErrorCode());
        assertEquals(4, new NoChangesResponse(lines(new NoChangesResponse(4))).getDestRevision());
        assertEquals(java.util.Arrays.asList("x", "y"), new IDsResponse(lines(new IDsResponse(4, java.util.Arrays.asList("x", "y")))).getIds());
        // An empty ID list reads back as null, not as an empty list.
        assertNull(new IDsResponse(lines(new IDsResponse(4, new java.util.ArrayList<String>()))).getIds());
    }
}
