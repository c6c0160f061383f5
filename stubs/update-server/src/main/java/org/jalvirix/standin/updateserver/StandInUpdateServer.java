// Stand-in for the update server that 001's client talks to (org.jalvirix.updatesys): a small HTTP server on this
// machine that answers uid, pkg, ids and lastchance and serves the package files it builds, from a data folder:
//   <data>/private.der                 the stand-in's RSA key (PKCS#8 DER, 2048 bit)
//   <data>/<app>/<revision>/...        full trees; the highest number is the head
//   <data>/<app>/settings.json         optional: {"encrypt":true, "updater":"<app of the updater>", "ids":["ext1"]}
//   <data>/<app>/LOCKED                while it exists, pkg answers ERROR LOCKED
//   <data>/<app>/lastchance.jar        while it exists, pkg answers LASTCHANCE; lastchance-st.jar for rt=ST
// Built packages go to <data>/.packages/.
package org.jalvirix.standin.updateserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.ErrorResponse;
import org.jalvirix.updatesys.transport.exchange.IDsResponse;
import org.jalvirix.updatesys.transport.exchange.LastChanceResponse;
import org.jalvirix.updatesys.transport.exchange.NoChangesResponse;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.SelfUpdateResponse;
import org.jalvirix.updatesys.transport.exchange.ServerResponse;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.logging.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInUpdateServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar stand-in-update-server.jar <data folder> [port, default 8090]");
            System.exit(1);
        }
        StandInUpdateServer server = new StandInUpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        server.start();
        System.out.println("Stand-in update server on http://127.0.0.1:" + server.getPort() + "/ data " + new File(args[0]).getAbsolutePath());
        System.out.println("Public key for Setup.json: " + server.getPublicKeyText());
    }

    private final File                                    data;
    private final PrivateKey                              privateKey;
    private final String                                  publicKeyText;
    private final HttpServer                              server;
    private final ExecutorService                         builder  = Executors.newSingleThreadExecutor();
    private final ConcurrentHashMap<String, Future<long[]>> packages = new ConcurrentHashMap<String, Future<long[]>>();

    /**
     * @param port
     *            0 for any free port
     */
    public StandInUpdateServer(File data, int port) throws Exception {
        this.data = data;
        KeyFactory kf = KeyFactory.getInstance("RSA");
        this.privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(IO.readFile(new File(data, "private.der"))));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        this.publicKeyText = Base64.encodeToString(publicKey.getEncoded(), false);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        context("/uid", new Handler() {
            byte[] answer(HttpExchange ex, HashMap<String, String> q) throws Exception {
                return (System.currentTimeMillis() + "_" + Math.abs(new SecureRandom().nextLong())).getBytes("UTF-8");
            }
        });
        context("/pkg", new Handler() {
            byte[] answer(HttpExchange ex, HashMap<String, String> q) throws Exception {
                return pkg(ex, q).getBytes();
            }
        });
        context("/ids", new Handler() {
            byte[] answer(HttpExchange ex, HashMap<String, String> q) throws Exception {
                String app = q.get("app");
                List<String> ids = new ArrayList<String>();
                JsonNode list = settings(app).get("ids");
                if (list != null) {
                    for (JsonNode id : list) {
                        ids.add(id.asText());
                    }
                }
                return new IDsResponse(head(app), ids).getBytes();
            }
        });
        context("/lastchance", new Handler() {
            byte[] answer(HttpExchange ex, HashMap<String, String> q) throws Exception {
                File jar = lastChanceJar(q.get("app"), q.get("rt"));
                return jar.isFile() ? encryptLastChanceJar(IO.readFile(jar)) : null;
            }
        });
        context("/download/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                download(ex);
            }
        });
    }

    /**
     * serves handler at path and, as update servers are reached, at /jcgi + path
     */
    private void context(String path, HttpHandler handler) {
        server.createContext(path, handler);
        server.createContext("/jcgi" + path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        builder.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getPublicKeyText() {
        return publicKeyText;
    }

    private abstract class Handler implements HttpHandler {

        /**
         * @return the answer, null for 404
         */
        abstract byte[] answer(HttpExchange ex, HashMap<String, String> query) throws Exception;

        public void handle(HttpExchange ex) throws IOException {
            byte[] ret;
            int code = 200;
            try {
                ret = answer(ex, query(ex));
                if (ret == null) {
                    code = 404;
                    ret = new byte[0];
                }
            } catch (Exception e) {
                Log.exception(Level.WARNING, e);
                code = 500;
                ret = String.valueOf(e).getBytes("UTF-8");
            }
            // tells the client that the update program itself answered
            ex.getResponseHeaders().set("JCGI", "1");
            ex.sendResponseHeaders(code, ret.length == 0 ? -1 : ret.length);
            OutputStream os = ex.getResponseBody();
            os.write(ret);
            os.close();
        }
    }

    private static HashMap<String, String> query(HttpExchange ex) throws IOException {
        HashMap<String, String> ret = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    ret.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return ret;
    }

    private JsonNode settings(String app) throws IOException {
        File f = new File(new File(data, app), "settings.json");
        return f.isFile() ? JSonStorage.MAPPER.readTree(IO.readFile(f)) : JSonStorage.MAPPER.createObjectNode();
    }

    /**
     * @return the highest revision folder of app, -1 for none
     */
    int head(String app) {
        int ret = -1;
        String[] names = app == null ? null : new File(data, app).list();
        if (names != null) {
            for (String n : names) {
                if (n.matches("\\d+") && new File(new File(data, app), n).isDirectory()) {
                    ret = Math.max(ret, Integer.parseInt(n));
                }
            }
        }
        return ret;
    }

    private File lastChanceJar(String app, String rt) {
        return new File(new File(data, String.valueOf(app)), "ST".equals(rt) ? "lastchance-st.jar" : "lastchance.jar");
    }

    private static int intParam(HashMap<String, String> q, String key, int def) {
        String v = q.get(key);
        return v == null || v.length() == 0 ? def : Integer.parseInt(v);
    }

    private String self(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private ServerResponse pkg(HttpExchange ex, HashMap<String, String> q) throws Exception {
        final String app = q.get("app");
        final int head = head(app);
        if (head < 0 || app.contains("/") || app.contains("\\") || app.startsWith(".")) {
            return new ErrorResponse(-1, ErrorCode.UNKNOWN_APP);
        }
        final JsonNode settings = settings(app);
        if (new File(new File(data, app), "LOCKED").exists()) {
            return new ErrorResponse(head, ErrorCode.LOCKED);
        }
        if (lastChanceJar(app, q.get("rt")).isFile()) {
            return new LastChanceResponse(self(ex) + "lastchance?app=" + app + "&rt=" + q.get("rt"));
        }
        if (settings.hasNonNull("updater") && q.containsKey("urev") && intParam(q, "urev", -1) < head(settings.get("updater").asText())) {
            return SelfUpdateResponse.getInstance();
        }
        final int rev = intParam(q, "rev", -1);
        final int dst = intParam(q, "dst", -1) < 0 ? head : intParam(q, "dst", -1);
        final File to = new File(new File(data, app), String.valueOf(dst));
        // extension requests get a full package, so the client checks every server option again
        final boolean extensionRequests = !"".equals(q.containsKey("eip") ? q.get("eip") : "") || !"".equals(q.containsKey("eir") ? q.get("eir") : "");
        final File from = rev < 0 || extensionRequests ? null : new File(new File(data, app), String.valueOf(rev));
        if (!to.isDirectory() || (from != null && !from.isDirectory())) {
            return new ErrorResponse(dst, ErrorCode.UNKNOWN_REVISION);
        }
        if (rev == dst && !extensionRequests) {
            return new NoChangesResponse(dst);
        }
        final boolean encrypt = settings.path("encrypt").asBoolean(false);
        final boolean jdiff = intParam(q, "jdiff", 0) == 1;
        final String name = app + "_" + (from == null ? -1 : rev) + "_" + dst + "_" + (jdiff ? 1 : 0) + (encrypt ? "_enc" : "") + ".pkg";
        final File file = new File(new File(data, ".packages"), name);
        Future<long[]> build = packages.get(name);
        if (build == null) {
            build = builder.submit(new java.util.concurrent.Callable<long[]>() {
                public long[] call() throws Exception {
                    file.getParentFile().mkdirs();
                    PackageBuilder pb = new PackageBuilder(from, to, dst, jdiff, privateKey);
                    pb.write(file, encrypt ? PackageBuilder.sha256(publicKeyText.getBytes("UTF-8")) : null);
                    return new long[] { pb.getContentSize() };
                }
            });
            Future<long[]> other = packages.putIfAbsent(name, build);
            if (other != null) {
                build.cancel(true);
                build = other;
            }
        }
        if (!build.isDone()) {
            return new WaitResponse(dst, 500, 1000);
        }
        long contentSize;
        try {
            contentSize = build.get()[0];
        } catch (Exception e) {
            Log.exception(Level.WARNING, e);
            packages.remove(name);
            return new ErrorResponse(dst, ErrorCode.PACKAGE_FAILED);
        }
        DownloadUrlList urls = new DownloadUrlList();
        urls.add(new DownloadMirror(100, self(ex) + "download/" + name));
        return new PackageResponse(dst, Hash.getSHA256(file), file.length(), contentSize, encrypt, urls);
    }

    /**
     * serves a built package; "Range: bytes=N-" gives 206 from N on, or 416 at or past the end
     */
    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        File file = new File(new File(data, ".packages"), name);
        if (name.contains("/") || name.contains("\\") || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= file.length()) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        ex.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        OutputStream os = ex.getResponseBody();
        try {
            raf.seek(start);
            byte[] buffer = new byte[32767];
            int len;
            while ((len = raf.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } finally {
            raf.close();
            os.close();
        }
    }

    /**
     * the layout LastChance.decryptLastChanceJar reads: the AES key and the IV, each RSA-encrypted with the private key
     * (256 bytes), the SHA-256 of the jar, then the jar in AES/CBC/PKCS5Padding
     */
    private byte[] encryptLastChanceJar(byte[] jar) throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        bos.write(rsa.doFinal(key));
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        bos.write(rsa.doFinal(iv));
        bos.write(PackageBuilder.sha256(jar));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        CipherOutputStream cos = new CipherOutputStream(bos, aes);
        cos.write(jar);
        cos.close();
        return bos.toByteArray();
    }
}
