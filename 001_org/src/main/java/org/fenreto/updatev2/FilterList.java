package org.fenreto.updatev2;

import org.jalvirix.storage.Storable;

/**
 * The hosts a proxy is for: a whitelist (only these) or a blacklist (all but these). An entry matches a host that
 * equals it or ends with "." + entry.
 */
public class FilterList implements Storable {

    public static enum Type {
        WHITELIST,
        BLACKLIST
    }

    private Type     type    = Type.BLACKLIST;
    private String[] entries = new String[0];

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String[] getEntries() {
        return entries;
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
    }

    /**
     * @param user
     *            not used by host filters
     * @return true when the proxy may be used for host
     */
    public boolean validate(String host, String user) {
        boolean matches = false;
        for (String e : entries) {
            e = e.trim().toLowerCase(java.util.Locale.ENGLISH);
            if (e.length() > 0 && host != null && (host.equalsIgnoreCase(e) || host.toLowerCase(java.util.Locale.ENGLISH).endsWith("." + e))) {
                matches = true;
                break;
            }
        }
        return type == Type.WHITELIST ? matches : !matches;
    }
}
