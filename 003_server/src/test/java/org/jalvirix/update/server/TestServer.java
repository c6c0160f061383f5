/*
 * Test helper that lays out a server root in the JVM's working directory and plays the web
 * server's side of FastCGI. prepare must run before any request: it picks a free port, wipes files
 * and cfg, and writes the configs and app1's tree with branches stable and beta. Each request call
 * opens a fresh connection to that port and sends begin, params and stdin records for request id
 * 1. It then collects the returned records until the end-request record arrives. port and
 * remoteAddress are static state shared by every request of a test.
 */
package org.jalvirix.update.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.jalvirix.utils.IO;

/**
 * Lays out the server's root (target/test-root) with an app of two branches, and sends the server requests the way a web
 * server does over FastCGI.
 */
class TestServer {

    static final File ROOT = new File(System.getProperty("user.dir"));
    static int        port;
    // the client's address that the web server passes on
    static String     remoteAddress = "127.0.0.1";

    /**
     * Binding port 0 lets the system pick an unused port; closing the socket right away releases
     * it for the server to bind.
     */
    static int freePort() throws IOException {
        ServerSocket free = new ServerSocket(0);
        try {
            return free.getLocalPort();
        } finally {
            free.close();
        }
    }

    /**
     * @param config
     *            more entries of the server's config
     * @param spreadServers
     *            the JSON list of app1's spread servers
     */
    static void prepare(String config, String spreadServers) throws Exception {
        // The port is picked first because it is written into fcgiports below.
        port = freePort();
        org.jalvirix.utils.Files.deleteRecursiv(new File(ROOT, "files"));
        org.jalvirix.utils.Files.deleteRecursiv(new File(ROOT, "cfg"));
        // config is placed right after the opening brace, so it must be empty or end with a comma;
        // fcgiports holds the single free port.
        IO.writeStringToFile(new File(ROOT, "cfg/org.jalvirix.update.server.Config.json"), "{" + config + "\"fcgiports\":[" + port + "],\"clientinfo\":{\"urls\":[\"http://127.0.0.1/c.jar\"],\"revision\":5,\"hash\":\"c0ffee\"}}");
        IO.writeStringToFile(new File(ROOT, "cfg/org.jalvirix.update.server.SmsReporterConfig.json"), "{\"user\":\"u\",\"pass\":\"p\",\"numbers\":[\"+100\"]}");
        IO.writeStringToFile(new File(ROOT, "files/app1.app"), "{\"branches\":[\"stable\",\"beta\"],\"spreadServer\":" + spreadServers + "}");
        IO.writeStringToFile(new File(ROOT, "files/app1/stable/data/a.txt"), "a");
        IO.writeStringToFile(new File(ROOT, "files/app1/stable/data/lib/x.jar"), "x");
        IO.writeStringToFile(new File(ROOT, "files/app1/stable/data/lib.updateOptions"), "{\"parentIDList\":[\"ext1\"],\"windows\":true}");
        IO.writeStringToFile(new File(ROOT, "files/app1/stable/data/lib/x.jar.updateOptions"), "{\"parentIDList\":[\"ext2\"],\"windows\":false}");
        IO.writeStringToFile(new File(ROOT, "files/app1/beta/data/b.txt"), "b");
    }

    static String request(String method, String uri) throws IOException {
        return request(method, uri, new byte[0]);
    }

    static String request(String method, String uri, byte[] body) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        try {
            OutputStream out = s.getOutputStream();
            // The begin-request body holds role 1 (responder) in two bytes and flags 0, so the
            // server is not asked to keep the connection open; five reserved bytes follow.
            record(out, 1, new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 });
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            param(params, "REQUEST_METHOD", method);
            param(params, "REQUEST_URI", uri);
            param(params, "CONTENT_LENGTH", "" + body.length);
            param(params, "REMOTE_ADDR", remoteAddress);
            // All params go into one record whose length is written in two bytes, so the encoded
            // params must stay below 65536 bytes; the empty record after it ends the params
            // stream.
            record(out, 4, params.toByteArray());
            record(out, 4, new byte[0]);
            // Body bytes are sent only when there are some, because an empty stdin record marks
            // the end of input.
            if (body.length > 0) {
                record(out, 5, body);
            }
            record(out, 5, new byte[0]);
            DataInputStream in = new DataInputStream(s.getInputStream());
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            // Each record header reads version, type, request id, content length, padding length
            // and a reserved byte. The content of every record other than end-request (type 3) is
            // appended to the result.
            while (true) {
                in.readUnsignedByte();
                int type = in.readUnsignedByte();
                in.readUnsignedShort();
                byte[] content = new byte[in.readUnsignedShort()];
                int padding = in.readUnsignedByte();
                in.readUnsignedByte();
                in.readFully(content);
                in.skipBytes(padding);
                if (type == 3) {
                    // ISO-8859-1 maps each byte to one char, so the response head and body come
                    // back byte for byte.
                    return new String(stdout.toByteArray(), "ISO-8859-1");
                }
                stdout.write(content);
            }
        } finally {
            s.close();
        }
    }

    /**
     * The name length is written as one byte and taken from the char count, so names must be ASCII
     * and under 128 bytes. Values of 128 bytes or more use the four-byte form with the top bit
     * set; for example, 300 becomes 0x80 0x00 0x01 0x2C.
     */
    private static void param(ByteArrayOutputStream out, String name, String value) throws IOException {
        byte[] v = value.getBytes("UTF-8");
        out.write(name.length());
        if (v.length < 128) {
            out.write(v.length);
        } else {
            out.write(new byte[] { (byte) (0x80 | (v.length >> 24)), (byte) (v.length >> 16), (byte) (v.length >> 8), (byte) v.length });
        }
        out.write(name.getBytes("UTF-8"));
        out.write(v);
    }

    /**
     * The header is version 1, the type, request id 1, the content length in big-endian order (300
     * gives 0x01 0x2C), no padding and a reserved zero.
     */
    private static void record(OutputStream out, int type, byte[] content) throws IOException {
        out.write(new byte[] { 1, (byte) type, 0, 1, (byte) (content.length >> 8), (byte) content.length, 0, 0 });
        out.write(content);
    }
}
