/*
 * Chooses which proxies the updater's HTTP client gets for a URL and reacts when connections or
 * proxy authentication fail, through one shared instance. getProxies builds an ordered candidate
 * list: a delegate update manager if it has a handler, else the last proxy that worked, else
 * enabled custom entries from the connection settings, then proxies found by ProxyVole, then
 * system property proxies, then a direct connection. onSuccess remembers the winning proxy and the
 * time. onNoConnection and updateProxyAuth may open a ProxyDialog, and the user's answer is cached
 * in latestUserProxy until that proxy fails. Delegation to the update manager only happens after
 * setUpdateManager has supplied one.
 */
package org.fenreto.update;

import com.btr.proxy.search.ProxySearch;
import com.btr.proxy.selector.pac.PacProxySelector;
import com.btr.proxy.selector.pac.PacScriptSource;
import com.btr.proxy.selector.pac.UrlPacScriptSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.http.SortedHashSet;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ProxyDialog;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.FilterList;
import org.fenreto.updatev2.InternetConnectionSettings;
import org.fenreto.updatev2.ProxyData;
import org.fenreto.updatev2.UpdateSettings;

@SuppressWarnings("deprecation")
public class ProxySelector implements ProxySelectorInterface {
    /**
     * Eager singleton; the private constructor runs proxy detection once, when the class is
     * initialized, and later getInstance calls reuse that result.
     */
    private static final ProxySelector INSTANCE = new ProxySelector();

    public static ProxySelector getInstance() {
        return INSTANCE;
    }

    /**
     * Persisted update settings holding the last successful connection time and whether the
     * no-connection dialog is allowed.
     */
    private UpdateSettings  config;
    /**
     * Set by onSuccess; once non-null, getProxies returns only this proxy and skips all other
     * sources.
     */
    private HTTPProxy       workingProxy;
    /**
     * Stays null if reading the system proxy properties throws, in which case getProxies adds no
     * system entries.
     */
    private List<HTTPProxy> systemProxies;

    private ProxySelector() {
        try {
            this.systemProxies = HTTPProxy.getFromSystemProperties();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The marker file is created before ProxyVole detection and removed in the finally block,
        // so finding it here means an earlier run ended inside detection without reaching that
        // cleanup; detection is then skipped and myProxySelector stays null.
        final File crashTest = Application.getTempResource("proxyVoleRunningUpdater");
        if (crashTest.exists()) {
            System.err.println("Detected ProxyVole Crash!");
            // Crashed. Do not create ProxyVole
        } else {
            try {
                crashTest.createNewFile();
                ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
                this.myProxySelector = proxySearch.getProxySelector();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                crashTest.delete();
            }
        }
        config = JsonConfig.create(UpdateSettings.class);
    }

    /**
     * ProxyVole's detected selector, or null when detection was skipped or threw.
     */
    private java.net.ProxySelector myProxySelector;

    /**
     * Always returns true; the stored proxy makes every later getProxies call return just this
     * proxy.
     */
    public boolean onSuccess(URL url, HTTPProxy proxy) {

        config.setLastSuccessfulConnection(System.currentTimeMillis());
        workingProxy = proxy;
        return true;
    }

    /**
     * Protected, so a subclass may override the dialog texts; both title hooks return the same
     * generic proxy dialog title.
     */
    protected String _getTranslationProxyDialogAuthRequired(URL url) {
        return T.T.TranslationProxyDialogAuthRequired(url.getHost());
    }

    protected String _getTranslationProxyDialogNoConnection(URL url) {
        return T.T.TranslationProxyDialogNoConnection(url.getHost());
    }

    protected String _getTranslationProxyDialogTitleAuthRequired(URL url) {
        return _AWU.T.proxydialog_title();
    }

    protected String _getTranslationProxyDialogTitleNoConnection(URL url) {
        return _AWU.T.proxydialog_title();
    }

    /**
     * Returns a proxy the user enters, or null when no dialog is shown or when it is closed or
     * cancelled.
     */
    public HTTPProxy onNoConnection(List<HTTPProxy> proxyList, URL url) {

        // If the cached user proxy is among the proxies that just failed, it is forgotten;
        // otherwise dialog would hand that same failing proxy straight back without asking.
        for (HTTPProxy p : proxyList) {
            if (latestUserProxy != null && latestUserProxy.equals(p)) {
                latestUserProxy = null;
            }

        }
        // With no recorded success yet, the first failure starts the clock, so a fresh install
        // waits the full window before prompting when no GUI is visible.
        if (config.getLastSuccessfulConnection() <= 0) {
            config.setLastSuccessfulConnection(System.currentTimeMillis());
        }
        long sincelastSuccess = System.currentTimeMillis() - config.getLastSuccessfulConnection();

        boolean guiVisible = false;
        try {
            UpdateManager lUpdateManager = updateManager;
            guiVisible = lUpdateManager != null && lUpdateManager.isGuiVisible();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Without a visible GUI the dialog is suppressed until three days have passed since the
        // last success: 1*24*60*60*1000*3 = 259,200,000 ms, which still fits an int. E.g. a
        // success 2 days ago returns null here; one 4 days ago falls through to the next check.
        if (!guiVisible) {
            if (sincelastSuccess <= 1 * 24 * 60 * 60 * 1000 * 3) {
                // no show
                return null;
            }
        }

        // Even after the time window, this setting can turn the no-connection dialog off entirely.
        if (!config.isProxyDialogOnNoConnectionEnabled()) {
            return null;
        }
        // The first candidate, if any, pre-fills the dialog; an empty list opens it blank.
        ProxyDialog pd = new ProxyDialog(proxyList.size() == 0 ? null : proxyList.get(0), _getTranslationProxyDialogNoConnection(url));
        pd.setTitle(_getTranslationProxyDialogTitleNoConnection(url));

        try {
            return dialog(pd);

        } catch (DialogClosedException e) {

            Log.exception(Level.WARNING, e);
        } catch (DialogCanceledException e) {

            Log.exception(Level.WARNING, e);
        }
        return null;
    }

    /**
     * The user's last dialog answer, shared by both dialog paths; it is cleared when that same
     * proxy later fails.
     */
    private HTTPProxy latestUserProxy;

    /**
     * Checks the cached answer before and again inside the lock, so concurrent failing requests
     * open only one dialog and threads that waited reuse the answer given in it. A null from the
     * dialog is returned but not cached, so the next call asks again.
     */
    protected HTTPProxy dialog(ProxyDialog pd) throws DialogClosedException, DialogCanceledException {
        if (latestUserProxy != null) {
            return latestUserProxy;
        }
        synchronized (this) {
            if (latestUserProxy != null) {
                return latestUserProxy;
            }

            Dialog.getInstance().showDialog(pd);
            HTTPProxy newProxy = pd.getProxy();
            if (newProxy != null) {
                latestUserProxy = newProxy;
            }
            return newProxy;

        }
    }

    @Override
    public List<HTTPProxy> getProxies(URL url) {
        // An exception from the update manager is printed and the local sources are used instead.
        try {
            UpdateManager lUpdateManager = updateManager;
            if (lUpdateManager != null && lUpdateManager.hasJDHandler()) {
                return lUpdateManager.selectProxy(url);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The SortedHashSet is used through the List interface; entries are added in priority
        // order.
        List<HTTPProxy> lst = new SortedHashSet<HTTPProxy>();
        if (workingProxy != null) {

            lst.add(workingProxy);

            return lst;
        }

        // Read from its own cfg path, separate from the UpdateSettings field that this local name
        // shadows.
        InternetConnectionSettings config = JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class);

        ArrayList<ProxyData> customProxyList = config.getCustomProxyList();
        if (lst != null && customProxyList != null) {
            for (final ProxyData pd : customProxyList) {

                // Disabled entries and those whose filter rejects the host add nothing; validate
                // gets only the host, with null as its second argument.
                if (!pd.isEnabled()) {
                    continue;
                }

                final FilterList filter = pd.getFilter();

                if (filter != null) {
                    if (!filter.validate(url.getHost(), null)) {
                        continue;
                    }

                }

                if (pd.isPac()) {
                    // Using basic script source to use simple string as PAC
                    PacProxySelector selector;
                    try {
                        if (StringUtils.equalsIgnoreCase(pd.getProxy().getAddress(), "pac://")) {
                            PacScriptSource pacSource = new PacScriptSource() {

                                @Override
                                public String getScriptContent() throws IOException {
                                    // Re-reads the local script from settings on each call instead
                                    // of capturing it once.
                                    return JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class).getLocalPacScript();
                                }

                                @Override
                                public boolean isScriptValid() {
                                    try {
                                        String script = getScriptContent();
                                        // A blank script, or one lacking FindProxyForURL, is
                                        // reported invalid to the PAC selector.
                                        if (script == null || script.trim().length() == 0) {
                                            System.out.println("PAC script is empty. Skipping script!");
                                            return false;
                                        }
                                        // does simple check if FindProxyForURL is part of
                                        // pac script or not
                                        if (script.indexOf("FindProxyForURL") != -1) {
                                            return true;
                                        }
                                        System.out.println("PAC script entry point FindProxyForURL not found. Skipping script!");
                                        return false;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }

                            };
                            selector = new PacProxySelector(pacSource);
                            List<Proxy> proxies = selector.select(url.toURI());
                            // Proxies chosen by the script inherit this entry's credentials in
                            // collect; continue skips the plain-proxy handling below.
                            collect(lst, pd, proxies);
                            continue;
                        } else if (pd.getProxy().getAddress().toLowerCase(Locale.ENGLISH).startsWith("pac://")) {
                            PacScriptSource pacSource = new PacScriptSource() {

                                @Override
                                public String getScriptContent() throws IOException {
                                    // the script itself is url-encoded after the pac:// prefix
                                    return URLDecoder.decode(pd.getProxy().getAddress().substring(6), "UTF-8");
                                }

                                @Override
                                public boolean isScriptValid() {
                                    try {
                                        String script = getScriptContent();
                                        if (script == null || script.trim().length() == 0) {
                                            System.out.println("PAC script is empty. Skipping script!");
                                            return false;
                                        }
                                        // does simple check if FindProxyForURL is part of
                                        // pac script or not
                                        if (script.indexOf("FindProxyForURL") != -1) {
                                            return true;
                                        }
                                        System.out.println("PAC script entry point FindProxyForURL not found. Skipping script!");
                                        return false;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }

                            };
                            selector = new PacProxySelector(pacSource);
                            List<Proxy> proxies = selector.select(url.toURI());
                            collect(lst, pd, proxies);
                            continue;
                        }
                        // Using regular PAC server for address
                        selector = new PacProxySelector(new UrlPacScriptSource(pd.getProxy().getAddress()));
                        List<Proxy> proxies = selector.select(url.toURI());
                        collect(lst, pd, proxies);
                        continue;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Non-PAC entries become a proxy directly; a null conversion result is skipped.
                HTTPProxy proxyTemplate = HTTPProxy.getHTTPProxy(pd.getProxy());

                if (proxyTemplate == null) {
                    continue;
                }

                lst.add(proxyTemplate);

            }
        }

        try {
            // ProxyVole results carry no custom entry, so collect gets null and adds them without
            // credentials.
            if (myProxySelector != null) {

                List<Proxy> proxy = myProxySelector.select(url.toURI());

                collect(lst, null, proxy);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (systemProxies != null) {
            for (HTTPProxy p : systemProxies) {
                lst.add(p);
            }
        }

        // Always appended last, so a direct connection ends the locally built list.
        lst.add(HTTPProxy.NONE);
        return lst;
    }

    /**
     * The first time NTLM is offered for a proxy, this sets the native flag on the passed proxy
     * itself and returns it. If the proxy already prefers native, it stops and returns null so the
     * caller goes on to other handling. E.g. a first NTLM challenge flips the flag; a second one
     * on the same proxy returns null.
     */
    protected HTTPProxy updateNTLMProxyAuth(HTTPProxy usedProxy, List<String> proxyAuths) {
        // on NTLM auth, switch to the native implementation once
        if (proxyAuths != null) {
            for (String authMethod : proxyAuths) {
                if ("NTLM".equalsIgnoreCase(authMethod)) {
                    if (!usedProxy.isPreferNativeImplementation()) {
                        usedProxy.setPreferNativeImplementation(true);
                        return usedProxy;
                    }
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {

        // A cached user proxy that failed authentication is forgotten, so the dialog asks again.
        if (latestUserProxy != null && latestUserProxy.equals(usedProxy)) {
            latestUserProxy = null;
        }

        HTTPProxy ret = updateNTLMProxyAuth(usedProxy, proxyAuths);
        if (ret != null) {
            return ret;
        }

        // A non-empty list of offered auth methods means credentials are needed; an empty or null
        // list is treated as a plain connection failure and routed to onNoConnection with a fresh
        // candidate list.
        if (proxyAuths != null && proxyAuths.size() > 0) {
            ProxyDialog pd;
            try {

                try {
                    UpdateManager lUpdateManager = updateManager;
                    if (lUpdateManager != null && lUpdateManager.hasJDHandler()) {

                        ret = lUpdateManager.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                        // An answer equal to the proxy that just failed is treated as no answer,
                        // so the dialog is shown instead.
                        if (ret != null && ret.equals(usedProxy)) {
                            ret = null;
                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (ret != null) {
                    return ret;
                }

                pd = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));
                pd.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));
                pd.setAuthRequired(true);
                return dialog(pd);

            } catch (DialogClosedException e) {

                Log.exception(Level.WARNING, e);
            } catch (DialogCanceledException e) {

                Log.exception(Level.WARNING, e);
            }
            // Reached only after the dialog was closed or cancelled; ret is null here because a
            // non-null delegate answer has already returned.
            return ret;
        } else {
            return onNoConnection(getProxies(url), url);
        }
    }

    /**
     * Converts java.net proxies to HTTPProxy and appends them in the given order; a null list adds
     * nothing.
     */
    public void collect(List<HTTPProxy> lst, ProxyData pd, List<Proxy> proxies) {
        if (proxies != null) {

            for (Proxy p : proxies) {

                HTTPProxy proxyTemplate = null;
                switch (p.type()) {
                case DIRECT:
                    // A DIRECT entry with no address maps to a no-proxy entry; one with an address
                    // is built from that socket address's InetAddress.
                    if (p.address() == null) {
                        proxyTemplate = new HTTPProxy(HTTPProxy.TYPE.NONE);
                    } else {
                        proxyTemplate = new HTTPProxy(((InetSocketAddress) p.address()).getAddress());
                    }

                    break;
                case HTTP:
                    // HTTP and SOCKS map to HTTP and SOCKS5, taking the host name and port from
                    // the socket address.
                    proxyTemplate = new HTTPProxy(HTTPProxy.TYPE.HTTP, ((InetSocketAddress) p.address()).getHostName(), ((InetSocketAddress) p.address()).getPort());
                    break;
                case SOCKS:
                    proxyTemplate = new HTTPProxy(HTTPProxy.TYPE.SOCKS5, ((InetSocketAddress) p.address()).getHostName(), ((InetSocketAddress) p.address()).getPort());
                    break;

                }

                // Proxies produced from a custom entry take its user, password, connect-method and
                // native-implementation settings.
                if (pd != null) {
                    proxyTemplate.setUser(pd.getProxy().getUsername());
                    proxyTemplate.setPass(pd.getProxy().getPassword());
                    proxyTemplate.setConnectMethodPrefered(pd.getProxy().isConnectMethodPrefered());
                    proxyTemplate.setPreferNativeImplementation(pd.getProxy().isPreferNativeImplementation());
                }

                // Results from a disabled custom entry are dropped; results with a null pd are
                // always added.
                if (pd != null && !pd.isEnabled()) {
                    continue;
                } else {
                    lst.add(proxyTemplate);
                }
            }
        }
    }

    /**
     * Each use first copies this into a local, so a concurrent setUpdateManager cannot change it
     * between the null check and the call.
     */
    private UpdateManager updateManager;

    public void setUpdateManager(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }
}
