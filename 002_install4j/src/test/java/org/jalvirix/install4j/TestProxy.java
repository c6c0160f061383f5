package org.jalvirix.install4j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP proxy on this machine: it passes requests for the update server's host on to the stand-in update server
 * and answers every other request itself with 200; it keeps each request line.
 */
class TestProxy extends Thread {

    final List<String>         requests = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;
    private final int          standInPort;

    TestProxy(int standInPort) throws IOException {
        this.standInPort = standInPort;
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        setDaemon(true);
        start();
    }

    int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket s = server.accept();
                new Thread() {
                    public void run() {
                        serve(s);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String header = head.toString("ISO-8859-1");
            requests.add(header.substring(0, header.indexOf("\r\n")));
            OutputStream out = s.getOutputStream();
            if (!header.contains("update.installer.example")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes("ISO-8859-1"));
                return;
            }
            Socket target = new Socket("127.0.0.1", standInPort);
            try {
                target.getOutputStream().write(header.replaceFirst("(?im)^Connection:[^\r]*\r\n", "").replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                byte[] buffer = new byte[8192];
                InputStream answer = target.getInputStream();
                for (int len; (len = answer.read(buffer)) >= 0;) {
                    out.write(buffer, 0, len);
                }
            } finally {
                target.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
