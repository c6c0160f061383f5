/*
 * Starts the update server once and sends it GET requests through TestServer, checking the raw CGI
 * answer as text: the Status line, the headers, the Content-Length line and, for file lists, a
 * gzip-compressed JSON body. The tests cover the branch list, the file list and its hash check,
 * the client-update answer for an old client revision, and the update options stored in a file
 * list.
 */
package org.jalvirix.update.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.jalvirix.update.server.pkg.FileList;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

    /**
     * Runs once for the whole class, so every test below talks to the same running server and sees
     * the same scanned apps.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.prepare("", "[]");
        Launcher.main(new String[0]);
    }

    @Test
    void branchListOfKnownAndUnknownApp() throws Exception {
        String ok = TestServer.request("GET", "/jcgi/10/BRANCHLIST/app1/stable");
        assertTrue(ok.startsWith("Status: 200"), ok);
        // The order is checked as well as the content: "stable" must come before "beta" in the
        // JSON.
        assertTrue(ok.indexOf("\"stable\"") < ok.indexOf("\"beta\""), ok);
        // An unknown app gives a 404 status here, while FILELIST reports the same case through an
        // Error header.
        assertTrue(TestServer.request("GET", "/jcgi/10/BRANCHLIST/nope/stable").startsWith("Status: 404"));
    }

    @Test
    void fileListIsSentUnlessTheClientHoldsIt() throws Exception {
        FileList list = AppBranchScanner.getInstance().getApp("app1").getBranches().get(0).getFileList();
        String answer = TestServer.request("GET", "/jcgi/10/FILELIST/app1/stable/none");
        // The body starts after the blank line that ends the headers. ISO-8859-1 maps each char
        // from 0 to 255 back to one byte, so the gzip bytes come out as they were sent.
        byte[] body = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
        String json = new String(IO.readStream(-1, new GZIPInputStream(new ByteArrayInputStream(body))), "UTF-8");
        assertTrue(json.contains("\"path\":\"a.txt\""), json);
        assertTrue(json.contains("\"path\":\"lib/x.jar\""), json);
        // When the hash in the last path segment matches the current list, the answer has no body,
        // so the Content-Length 0 line ends it.
        assertTrue(TestServer.request("GET", "/jcgi/10/FILELIST/app1/stable/" + list.getHash()).endsWith("Content-Length: 0\r\n\r\n"));
        assertTrue(TestServer.request("GET", "/jcgi/10/FILELIST/nope/stable/none").contains("Error: UNKNOWN_APP\r\n"));
        assertTrue(TestServer.request("GET", "/jcgi/10/FILELIST/app1/nope/none").contains("Error: UNKNOWN_BRANCH\r\n"));
    }

    @Test
    void outdatedClientGetsTheClientUpdate() throws Exception {
        // Revision 4 gets the client-update headers instead of a branch list, while revision 10 in
        // the tests above gets the list.
        String answer = TestServer.request("GET", "/jcgi/4/BRANCHLIST/app1/stable");
        assertTrue(answer.contains("ClientUpdate: http://127.0.0.1/c.jar\r\nClientUpdateHash: c0ffee\r\n"), answer);
        assertTrue(answer.endsWith("Content-Length: 0\r\n\r\n"));
        // -1 marks a client without revision: it is not sent away
        assertTrue(TestServer.request("GET", "/jcgi/-1/BRANCHLIST/app1/stable").contains("\"beta\""));
    }

    @Test
    void updateOptionsOfTheFoldersAreMergedNearestLast() throws Exception {
        // Reads the stored file list directly from the scanner rather than over HTTP, and unzips
        // it the same way as a downloaded one.
        String json = new String(IO.readStream(-1, new GZIPInputStream(new ByteArrayInputStream(AppBranchScanner.getInstance().getApp("app1").getBranches().get(0).getFileList().getData()))), "UTF-8");
        // Cutting the JSON at the jar entry makes the checks below look at that entry and the ones
        // after it.
        String jar = json.substring(json.indexOf("lib/x.jar"));
        assertEquals(0, jar.indexOf("lib/x.jar"));
        // The order of the two IDs is part of the check.
        assertTrue(jar.contains("\"parentIDList\":[\"ext1\",\"ext2\"]"), jar);
        assertTrue(jar.contains("\"windows\":false"), jar);
    }
}
