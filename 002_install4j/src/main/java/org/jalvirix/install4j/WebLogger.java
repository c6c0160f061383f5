/*
 * During install, sends one HTTP request to a statistics URL built from the application id and the
 * configured action, then records whether the first proxy candidate for that host is a real proxy.
 * createHTTPClient builds one cached client whose proxy selector gathers candidates from the
 * "proxylist" variable, a custom proxy, the ProxySearch library, Windows and system settings, and
 * a direct connection, then orders them and caches the list per host. install must load
 * "proxylist" before the first lookup for a host, because getProxies reads that field. The
 * selector's caches are static maps in Webinstaller, so every client created here shares them.
 */
package org.jalvirix.install4j;

import com.btr.proxy.search.ProxySearch;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jalvirix.install4j.updatesys.Webinstaller;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.SortedHashSet;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

public class WebLogger extends AbstractInstallOrUninstallAction {

    private String                 action;
    private List<HTTPProxyStorable> proxylist;
    private HttpClientImpl         httpClient;
 /**
  * When true, the ProxySearch library's default selector is created and queried for candidates;
  * the flag is read both when the selector is built and on each uncached lookup.
  */
 private boolean               proxyVoleEnabled = true;
    public boolean isProxyVoleEnabled() {
        return proxyVoleEnabled;
    }

    public void setProxyVoleEnabled(boolean proxyVoleEnabled) {
        this.proxyVoleEnabled = proxyVoleEnabled;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Lazily builds the client once and returns the same instance afterwards; setting httpClient
     * to null forces a fresh client, which still shares the static caches.
     */
    public HttpClientInterface createHTTPClient() {
        if (this.httpClient != null) { return this.httpClient; }
        // Routes client log output to standard out and stack traces, prefixing messages with ">>
        // ".
        this.httpClient = new HttpClientImpl(new LogInterface() {

            @Override
            public void info(String string) {
                System.out.println(">> " + string);
            }

            @Override
            public void log(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void fine(String string) {
                System.out.println(">> " + string);
            }
        });
        this.httpClient.setProxySelector(new ProxySelectorImpl(this.httpClient) {
            private ProxySelector myProxySelector;
            {
                // Runs once when the selector is built: the ProxySearch selector is only created
                // if enabled, but asking the user for a proxy is always switched on.
                if (isProxyVoleEnabled()) {
                    ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

                    myProxySelector = proxySearch.getProxySelector();
                }
                setAskUserForProxyEnabled(true);
            };

            // Returning Webinstaller's static maps instead of new ones makes per-host results and
            // success records outlive this client.
            protected HashMap<String, List<HTTPProxy>> createCache() {
                return Webinstaller.PROXY_CACHE;
            }

            @Override
            protected HashSet<HTTPProxy> createAllSuccessCache() {
                return Webinstaller.PROXY_ALL_SUCCESS_CACHE;
            }

            @Override
            protected HashMap<String, HashSet<HTTPProxy>> createSuccessCache() {
                return Webinstaller.PROXY_SUCCESS_CACHE;
            }

            @Override
            public List<HTTPProxy> getProxies(URL url) {

                // A host that was already resolved returns the stored list object directly, so
                // later changes to proxylist or settings have no effect for that host.
                List<HTTPProxy> ret = cache.get(url.getHost());
                if (ret != null) { return ret; }
                List<HTTPProxy> set = new SortedHashSet<HTTPProxy>();
                HashSet<HTTPProxy> success = successCache.get(url.getHost());
                // proxylist is whatever install read from the "proxylist" variable; it stays null
                // until then, and a null list simply contributes nothing.
                if (proxylist != null) {
                    for (HTTPProxyStorable pd : proxylist) {
                        set.add(HTTPProxy.getHTTPProxy(pd));
                    }
                }
                if (customProxy != null) {
                    set.add(customProxy);
                }
                if (isProxyVoleEnabled()) {
                    // A ProxySearch failure is printed and skipped so the other sources still
                    // yield candidates.
                    try {
                        ArrayList<HTTPProxy> vole = getProxyVoleProxies(url.toURI());
                        set.addAll(vole);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (windowsProxies != null) {
                    set.addAll(windowsProxies);
                }
                if (systemProxies != null) {
                    set.addAll(systemProxies);

                }

                // The no-proxy entry is always added, so the list is never empty and a direct
                // attempt remains possible.
                set.add(HTTPProxy.NONE);
                ret = new ArrayList<HTTPProxy>();

                for (HTTPProxy proxy : set) {
                    // Entries that are null or have no type are dropped here because the
                    // comparator below calls getType on both arguments.
                    if (proxy == null || proxy.getType() == null) {
                        continue;
                    }
                    ret.add(proxy);
                }

                // Orders by type in reverse of its natural order, then by "host:port" ignoring
                // case, and for equal addresses puts the entry with more credentials first.
                Collections.sort(ret, new Comparator<HTTPProxy>() {

                    public int compare(HTTPProxy o1, HTTPProxy o2) {
                        int ret = o2.getType().compareTo(o1.getType());
                        if (ret != 0) { return ret; }
                        String so1 = o1.getHost() + ":" + o1.getPort();
                        String so2 = o2.getHost() + ":" + o2.getPort();

                        ret = so1.compareToIgnoreCase(so2);
                        if (ret == 0) {
                            System.out.println(so1 + " equals " + so2);
                            // Counts a non-empty user and a non-empty password as one point each;
                            // an entry with both (2) sorts ahead of one with neither (0) because
                            // io2 is compared to io1.
                            Integer io1 = (StringUtils.isEmpty(o1.getUser()) ? 0 : 1) + (StringUtils.isEmpty(o1.getPass()) ? 0 : 1);
                            Integer io2 = (StringUtils.isEmpty(o2.getUser()) ? 0 : 1) + (StringUtils.isEmpty(o2.getPass()) ? 0 : 1);
                            return io2.compareTo(io1);

                        }
                        return ret;
                    }
                });

                // removeAll before addAll(0, …) moves known-good proxies to the front without
                // duplicates; good proxies not gathered above are still inserted.
                if (success != null) {
                    // proxies that worked before for this host go first
                    ret.removeAll(success);
                    ret.addAll(0, success);
                } else {

                    // Without a record for this host, proxies that worked for any host are moved
                    // to the front instead.
                    ret.removeAll(allSuccessCache);
                    ret.addAll(0, allSuccessCache);
                }
                cache.put(url.getHost(), ret);
                return ret;
            }

            // Converts the ProxySearch selector's answer into HTTPProxy entries, returning an
            // empty list when no selector exists or it returns null.
            private ArrayList<HTTPProxy> getProxyVoleProxies(URI uri) {

                ArrayList<HTTPProxy> lst = new ArrayList<HTTPProxy>();
                if (myProxySelector != null) {

                    List<Proxy> plist = myProxySelector.select(uri);
                    if (plist != null) {

                        for (Proxy p : plist) {
                            String host = null;
                            int port = -1;
                            // Only socket addresses give a host and port, so any other address
                            // type is printed and that entry is skipped.
                            if (p.address() instanceof InetSocketAddress) {
                                host = ((InetSocketAddress) p.address()).getHostName();
                                port = ((InetSocketAddress) p.address()).getPort();
                            } else {
                                System.out.println("Cannot handle Proxy adress: " + p.address());
                                continue;
                            }
                            // HTTP maps to an HTTP proxy, SOCKS to SOCKS5 and DIRECT to the shared
                            // no-proxy entry.
                            switch (p.type()) {
                            case DIRECT:
                                lst.add(HTTPProxy.NONE);
                                break;
                            case HTTP:
                                lst.add(new HTTPProxy(HTTPProxy.TYPE.HTTP, host, port));
                                break;
                            case SOCKS:
                                lst.add(new HTTPProxy(HTTPProxy.TYPE.SOCKS5, host, port));
                                break;

                            }
                        }
                        return lst;
                    }
                }
                return lst;
            }

        });
        return this.httpClient;
    }

    public static void main(String[] args) {
        new WebLogger().test();
    }

    private void test() {
        try {
            HttpClientInterface http = createHTTPClient();
            http.get(new URL("http://stats.vendor.example/piwik/piwik.php?idsite=SITE_ID&rec=1&action_name=Test"));
            // Clearing the field makes the next call build a second client, which then reuses the
            // cache filled by the first request.
            httpClient = null;
            http = createHTTPClient();
            URL url;
            http.get(url = new URL("http://stats.vendor.example/piwik/piwik.php?idsite=SITE_ID&rec=1&action_name=Test"));
            List<HTTPProxy> proxies = httpClient.getProxySelector().getProxies(url);
            System.out.println(proxies);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        try {
            try {
                System.out.println("Import proxyList");
                // Read before the client is used, so the first lookup for the statistics host
                // includes these stored proxies; a read failure is printed and leaves the previous
                // value.
                proxylist = (List<HTTPProxyStorable>) context.getVariable("proxylist");
                System.out.println(JSonStorage.toString(proxylist));
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpClientInterface http = createHTTPClient();
            URL url;
            http.get(url = new URL("http://stats.vendor.example/piwik/piwik.php?idsite=SITE_ID&rec=1&action_name=Setup/" + context.getApplicationId() + "/" + getAction()));
            // httpClient is non-null here because createHTTPClient just assigned it; the lookup
            // returns the ordered list cached for this host.
            List<HTTPProxy> proxies = httpClient.getProxySelector().getProxies(url);
            System.out.println(proxies);

            if (proxies != null && proxies.size() > 0) {
                HTTPProxy pused = proxies.get(0);
                System.out.println(pused);
                // Only a first candidate that is neither direct nor the no-proxy entry sets
                // "proxy" to true; otherwise the variable is left untouched.
                if (pused != null && !pused.isDirect() && !pused.isNone()) {
                    System.out.println("Set proxy");
                    context.setVariable("proxy", true);
                }
            }
        } catch (Throwable e) {
            Util.log(e);

        }
        // Always reports success, so a failed request or lookup, which is only logged, never stops
        // the installer.
        return true;
    }

    @Override
    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
        return true;
    }

    @Override
    public void rollback(InstallerContext context) {

    }

}
