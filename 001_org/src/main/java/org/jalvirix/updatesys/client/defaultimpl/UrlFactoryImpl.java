/*
 * Builds request URLs on the client's update server. Without a custom URL from the exchange, the
 * path is the exchange's class name, and the query holds fixed client parameters, anything a
 * subclass adds through append, one value for each getXxxUrlParameter getter and a timestamp. The
 * result then runs through the registered modifiers in order. The protected getters let a subclass
 * override single values.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.UrlModifier;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Parameters;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.reflection.Clazz;

public class UrlFactoryImpl implements UrlFactoryInterface {

    protected UpdateClient client;
    private String         keyHash;
    private String         app;

    public UrlFactoryImpl(UpdateClient client) {
        // Hashed once here; the hash is null when no key is set.
        keyHash = client.getSetup().getPublicSignatureKey() != null ? Hash.getMD5(client.getSetup().getPublicSignatureKey()) : null;
        app = client.getSetup().getApplicationIdentifier();
        this.client = client;

    }

    /**
     * Copy-on-write, so modifiers can be added while createUrl iterates over them; each pass sees
     * a snapshot.
     */
    private final List<UrlModifier> modifier = new CopyOnWriteArrayList<UrlModifier>();

    public void addModifier(UrlModifier urlModifier) {
        modifier.add(urlModifier);
    }

    /**
     * Hook called after the fixed parameters and before the reflected ones; the builder already
     * ends with a parameter value, so any added parameter must start with "&".
     */
    protected void append(StringBuilder sb) {

    }

    public URL createUrl(DataExchange<?> dataExchange) {

        StringBuilder sb = new StringBuilder();
        sb.append(client.getUpdateServer());
        if (!client.getUpdateServer().endsWith("/")) {
            sb.append("/");
        }
        // A non-null custom string replaces the whole path and query, but it is still placed after
        // the server base and still passes through the modifiers.
        String custom = dataExchange.buildCustomURL();
        if (custom == null) {
            // skip anonymous subclasses to get the named exchange type
            Class<?> clazz = dataExchange.getClass();
            // Any nested class name, anonymous or named, contains "$", so for example an anonymous
            // subclass of CheckUpdate resolves to CheckUpdate and gives the path "checkupdate".
            while (clazz.getName().contains("$")) {
                clazz = clazz.getSuperclass();
            }
            sb.append(encode(clazz.getSimpleName().toLowerCase(Locale.ENGLISH)));

            sb.append("?");
            sb.append(Parameters.rt.name());
            sb.append("=");
            sb.append(getRunType());

            String jarname = getJarName();
            sb.append("&");
            sb.append(Parameters.jn.name());
            sb.append("=");
            // getJarName returns null when the client classes don't come from a jar, and encode
            // turns that into an empty value.
            sb.append(encode(jarname));

            sb.append("&");
            sb.append(Parameters.pv.name());
            sb.append("=");
            sb.append(UpdateClient.PROTOCOL_VERSION);
            sb.append("&");
            sb.append(Parameters.uid.name());
            sb.append("=");
            sb.append(encode(client.getUID()));
            sb.append("&");
            sb.append(Parameters.pkh.name());
            sb.append("=");
            sb.append(keyHash);
            sb.append("&");
            sb.append(Parameters.app.name());
            sb.append("=");
            sb.append(encode(getAppID()));

            sb.append("&");
            sb.append(Parameters.os.name());
            sb.append("=");
            sb.append(getOSID());
            sb.append("&");
            sb.append(Parameters.arch.name());
            sb.append("=");
            sb.append(getARCHFamily());

            sb.append("&");
            sb.append(Parameters.os64.name());
            sb.append("=");
            // Booleans are sent as 1 or 0.
            sb.append(isOs64Bit() ? 1 : 0);

            sb.append("&");
            sb.append(Parameters.jvm64.name());
            sb.append("=");
            sb.append(isJVM64Bit() ? 1 : 0);
            this.append(sb);

            // every getXxxUrlParameter() getter becomes a query parameter "xxx"
            for (Method m : dataExchange.getClass().getMethods()) {
                m.setAccessible(true);
                if (m.getName().startsWith("get") && m.getName().endsWith("UrlParameter") && m.getParameterTypes().length == 0) {
                    sb.append("&");
                    // Strips the 3-letter "get" prefix and the 12-letter "UrlParameter" suffix, so
                    // getFilterUrlParameter becomes "filter".
                    sb.append(m.getName().substring(3, m.getName().length() - 12).toLowerCase(Locale.ENGLISH));
                    sb.append("=");
                    try {

                        // Strings are sent as is, enums by name, and everything else as
                        // URL-encoded JSON. A null String or enum gives an empty value.
                        if (m.getReturnType() == String.class) {
                            sb.append(encode((String) m.invoke(dataExchange)));
                        } else if (Clazz.isEnum(m.getReturnType())) {
                            final Enum<?> value = (Enum<?>) m.invoke(dataExchange);
                            sb.append(encode(value == null ? null : value.name()));
                        } else {
                            sb.append(encode(JSonStorage.serializeToJson(m.invoke(dataExchange))));
                        }

                    } catch (Exception e) {
                        // Any reflection or serialization failure aborts the whole URL build.
                        throw new WTFException(e);
                    }

                }
            }

            sb.append("&");
            // The timestamp is appended with no name and makes consecutive URLs differ.
            sb.append(System.currentTimeMillis());

        } else {
            sb.append(custom);
        }

        String str = sb.toString();
        for (UrlModifier m : modifier) {
            try {

                // Each modifier gets the previous modifier's output, in the order they were added.
                String ret = m.run(str);
                // The result is checked by parsing; if parsing or the modifier throws, the error
                // is printed and str keeps its previous value.
                new URL(ret);
                str = ret;

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            return new URL(str);
        } catch (MalformedURLException e) {
            // A malformed final URL is rethrown wrapped, not returned as null.
            throw new WTFException(e);
        }

    }

    /**
     * Null becomes an empty value; otherwise the text is form-encoded as UTF-8, so a space becomes
     * "+".
     */
    protected String encode(String name) {
        if (name == null) {
            return "";
        }
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WTFException(e);
        }

    }

    protected String getAppID() {
        return app;

    }

    protected String getJarName() {
        // Resource path of the UpdateClient class file, with dots turned into slashes.
        String name = UpdateClient.class.getName().replaceAll("\\.", "/") + ".class";
        URL resource = Application.getRessourceURL(name);
        String url = resource.toString();
        // Only a URL pointing into a jar contains ".jar!"; class files loaded from a folder give
        // null.
        int index = url.indexOf(".jar!");
        if (index < 0) {
            return null;
        }
        try {
            // Drops the leading "jar:" and stops right after ".jar", so
            // "jar:file:/opt/app/Core.jar!/org/..." gives "file:/opt/app/Core.jar" and the name
            // "Core.jar".
            URL jar = new URL(url.substring(4, index + 4));
            return new File(jar.toURI()).getName();
        } catch (MalformedURLException e) {
            Log.exception(Level.WARNING, e);
        } catch (URISyntaxException e) {
            Log.exception(Level.WARNING, e);
        }

        // Reached only after a parse failure has been logged.
        return null;
    }

    protected String getOSID() {
        // Sends the OS family name instead of a specific OS version.
        return CrossSystem.OS.getFamily().name();

    }

    protected String getARCHFamily() {
        return CrossSystem.ARCH.name();

    }

    protected RunType getRunType() {
        return this.client.getRunType();
    }

    protected boolean isJVM64Bit() {
        return Application.is64BitJvm();
    }

    protected boolean isOs64Bit() {
        return CrossSystem.is64BitOperatingSystem();
    }
}
