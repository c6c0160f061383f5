// Stand-in for the outside utility library: a FastCGI responder. It listens on each port, reads the FastCGI records of
// a web server (begin request, params, stdin), hands each request to the handler and writes its answer back as stdout.
package org.jalvirix.server.fcgi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.logging.Level;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.logging.Log;

public class FCGIInterface {

    private static final int   BEGIN_REQUEST = 1;
    private static final int   ABORT_REQUEST = 2;
    private static final int   END_REQUEST   = 3;
    private static final int   PARAMS        = 4;
    private static final int   STDIN         = 5;
    private static final int   STDOUT        = 6;
    private static final int   KEEP_CONN     = 1;

    private final int[]        ports;
    private final FCGIHandler  handler;

    public FCGIInterface(int[] ports, FCGIHandler handler) {
        this.ports = ports;
        this.handler = handler;
    }

    /**
     * binds every port, then serves each in a thread of its own
     */
    public void start() throws IOException {
        InetAddress bind = InetAddress.getByName(JsonConfig.create(FCGIInterfaceConfig.class).getBindAddress());
        for (int port : ports) {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(bind, port));
            Log.L.info("FCGI listening on " + server.getLocalSocketAddress());
            new Thread("FCGI:" + port) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = server.accept();
                            new Thread("FCGI Connection") {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            }.start();
                        } catch (IOException e) {
                            Log.exception(Level.WARNING, e);
                        }
                    }
                }
            }.start();
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            HashMap<String, String> params = null;
            ByteArrayOutputStream paramData = null;
            ByteArrayOutputStream stdin = null;
            boolean keep = false;
            while (true) {
                int version;
                try {
                    version = in.readUnsignedByte();
                } catch (java.io.EOFException e) {
                    return;
                }
                if (version != 1) {
                    throw new IOException("Unsupported FastCGI version " + version);
                }
                int type = in.readUnsignedByte();
                int id = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                int padding = in.readUnsignedByte();
                in.readUnsignedByte();
                byte[] content = new byte[length];
                in.readFully(content);
                in.skipBytes(padding);
                switch (type) {
                case BEGIN_REQUEST:
                    keep = (content[2] & KEEP_CONN) != 0;
                    params = new HashMap<String, String>();
                    paramData = new ByteArrayOutputStream();
                    stdin = new ByteArrayOutputStream();
                    break;
                case PARAMS:
                    if (length > 0) {
                        paramData.write(content);
                    } else {
                        readParams(paramData.toByteArray(), params);
                    }
                    break;
                case STDIN:
                    if (length > 0) {
                        stdin.write(content);
                        break;
                    }
                    HTTPServerResponse response = new HTTPServerResponse();
                    handler.onRequest(new HTTPServerRequest(params, stdin.toByteArray()), response);
                    byte[] data = response.toCGI();
                    for (int i = 0; i < data.length; i += 65535) {
                        writeRecord(out, STDOUT, id, data, i, Math.min(65535, data.length - i));
                    }
                    writeRecord(out, STDOUT, id, data, 0, 0);
                    writeRecord(out, END_REQUEST, id, new byte[8], 0, 8);
                    out.flush();
                    if (!keep) {
                        return;
                    }
                    break;
                case ABORT_REQUEST:
                    writeRecord(out, END_REQUEST, id, new byte[8], 0, 8);
                    out.flush();
                    if (!keep) {
                        return;
                    }
                    break;
                default:
                    Log.L.finer("FCGI record type ignored: " + type);
                }
            }
        } catch (IOException e) {
            Log.exception(Level.WARNING, e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.exception(Level.FINER, e);
            }
        }
    }

    private static int readLength(byte[] data, int[] pos) {
        int b = data[pos[0]++] & 0xff;
        if (b < 128) {
            return b;
        }
        int len = ((b & 0x7f) << 24) | ((data[pos[0]] & 0xff) << 16) | ((data[pos[0] + 1] & 0xff) << 8) | (data[pos[0] + 2] & 0xff);
        pos[0] += 3;
        return len;
    }

    private static void readParams(byte[] data, HashMap<String, String> params) throws IOException {
        int[] pos = new int[] { 0 };
        while (pos[0] < data.length) {
            int nameLength = readLength(data, pos);
            int valueLength = readLength(data, pos);
            String name = new String(data, pos[0], nameLength, "UTF-8");
            String value = new String(data, pos[0] + nameLength, valueLength, "UTF-8");
            pos[0] += nameLength + valueLength;
            params.put(name, value);
        }
    }

    private static void writeRecord(OutputStream out, int type, int id, byte[] data, int offset, int length) throws IOException {
        out.write(new byte[] { 1, (byte) type, (byte) (id >> 8), (byte) id, (byte) (length >> 8), (byte) length, 0, 0 });
        out.write(data, offset, length);
    }
}
