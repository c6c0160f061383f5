package org.jalvirix.update.server.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.utils.logging.Log;

/**
 * A small FTP client: passive mode, binary uploads.
 */
public class SimpleFTP {

    private static final Pattern PASV    = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    private Socket               socket;
    private BufferedReader       reader;
    private OutputStream         writer;
    private int                  timeout = 30 * 1000;

    public void bin() throws IOException {
        sendLine("TYPE I", 200);
    }

    public void connect(final String host, final int port, final String user, final String pass) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port < 0 ? 21 : port), timeout);
        socket.setSoTimeout(timeout);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        writer = socket.getOutputStream();
        readResponse(220);
        final int code = sendLine("USER " + (user == null ? "anonymous" : user), 230, 331);
        if (code == 331) {
            sendLine("PASS " + (pass == null ? "" : pass), 230);
        }
    }

    public void cwd(final String path) throws IOException {
        sendLine("CWD " + (path.length() == 0 ? "/" : path), 250);
    }

    public void disconnect() {
        try {
            if (socket != null) {
                try {
                    sendLine("QUIT", 221);
                } finally {
                    socket.close();
                }
            }
        } catch (final IOException e) {
            Log.L.finer("FTP quit: " + e);
        } finally {
            socket = null;
        }
    }

    /**
     * creates path and its missing parents
     */
    public void mkdir(final String path) throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (final String part : path.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            sb.append("/").append(part);
            sendLine("MKD " + sb, 257, 550, 521);
        }
    }

    private int readResponse(final int... expected) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("FTP connection closed");
        }
        Log.L.finer("FTP < " + line);
        // multi line answer: 123-text ... 123 text
        if (line.length() > 3 && line.charAt(3) == '-') {
            final String end = line.substring(0, 3) + " ";
            while ((line = reader.readLine()) != null && !line.startsWith(end)) {
                Log.L.finer("FTP < " + line);
            }
            if (line == null) {
                throw new IOException("FTP connection closed");
            }
        }
        final int code = Integer.parseInt(line.substring(0, 3));
        for (final int e : expected) {
            if (e == code) {
                return code;
            }
        }
        throw new IOException("Unexpected FTP answer: " + line);
    }

    /**
     * deletes the file name in the current folder, if there is one
     */
    public void remove(final String name) throws IOException {
        sendLine("DELE " + name, 250, 450, 550);
    }

    private int sendLine(final String line, final int... expected) throws IOException {
        Log.L.finer("FTP > " + (line.startsWith("PASS ") ? "PASS ***" : line));
        writer.write((line + "\r\n").getBytes("UTF-8"));
        writer.flush();
        return readResponse(expected);
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * uploads the stream as name into the current folder and closes the stream
     */
    public void stor(final InputStream is, final String name) throws IOException {
        try {
            writer.write("PASV\r\n".getBytes("UTF-8"));
            writer.flush();
            final String answer = reader.readLine();
            final Matcher m = answer == null ? null : PASV.matcher(answer);
            if (m == null || !answer.startsWith("227") || !m.find()) {
                throw new IOException("Unexpected FTP answer: " + answer);
            }
            final String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
            final int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
            final Socket data = new Socket();
            try {
                data.connect(new InetSocketAddress(host, port), timeout);
                sendLine("STOR " + name, 125, 150);
                final OutputStream os = data.getOutputStream();
                final byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) >= 0) {
                    os.write(buffer, 0, len);
                }
                os.flush();
            } finally {
                data.close();
            }
            readResponse(226, 250);
        } finally {
            is.close();
        }
    }

}
