/*
 * Chooses and orders the proxies the update HTTP client tries for each host, and reacts to failed
 * and successful connections. A host's candidate list starts with proxies that already worked,
 * then adds the custom proxy from the settings, the proxies restored from a temp resource at class
 * load, Windows registry proxies and system-property proxies, and ends with HTTPProxy.NONE. Lists
 * are cached per host and dropped when onSuccess records a new proxy for that host or an auth
 * dialog yields a replacement. On failure it first tries the NTLM switch, and shows a ProxyDialog
 * only when asking the user is enabled.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.Crypto;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ProxyDialog;

public class ProxySelectorImpl implements ProxySelectorInterface {
    public static final byte[] IV                 = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
    public static final byte[] KEY                = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
    public static final String PROXYLIST          = "proxylist";
    
    /**
     * Static, so every instance shares it and each instance's updateProxy trims it. Being a
     * CopyOnWriteArrayList, getProxies can iterate it while another instance removes entries.
     */
    protected static List<HTTPProxy> ENV_PROXYLIST;
    
    static {
        ProxySelectorImpl.ENV_PROXYLIST = new CopyOnWriteArrayList<HTTPProxy>();
        try {
            
            // The resource is decrypted with KEY and IV and parsed as a JSON list of
            // HTTPProxyStorable. Only entries that HTTPProxy.getHTTPProxy turns into a non-null
            // proxy are kept. Any failure is only printed, which can leave the list empty or
            // partly filled.
            if (Application.getTempResource("pl").exists()) {
                ArrayList<HTTPProxyStorable> restored = JSonStorage.restoreFromString(Crypto.decrypt(IO.readFile(Application.getTempResource("pl")), KEY, IV), new TypeRef<ArrayList<HTTPProxyStorable>>() {
                });
                for (HTTPProxyStorable pd : restored) {
                    HTTPProxy p = HTTPProxy.getHTTPProxy(pd);
                    if (p != null) {
                        ProxySelectorImpl.ENV_PROXYLIST.add(p);
                    }
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not reading succeeded, so the stored list is read by this load only
            // and a bad file is not read again.
            Application.getTempResource("pl").delete();
            Application.getTempResource("pl").deleteOnExit();
        }
    }
    
    /**
     * Proxy from the client settings, set by updateProxy.
     */
    protected HTTPProxy                           customProxy;
    
    protected List<HTTPProxy>                     systemProxies;
    
    protected List<HTTPProxy>                     windowsProxies;
    
    /**
     * Per-host candidate lists built by getProxies. Reads and writes in getProxies, onSuccess and
     * the dialog branch of updateProxyAuth lock allSuccessCache.
     */
    protected HashMap<String, List<HTTPProxy>>    cache;
    
    protected HashSet<HTTPProxy>                  allSuccessCache;
    /**
     * Proxies that succeeded for each host. When a host has an entry, it takes the place of
     * allSuccessCache at the head of that host's list.
     */
    protected HashMap<String, HashSet<HTTPProxy>> successCache;
    
    /**
     * Maps a proxy that failed authentication to the proxy that getProxies puts just before it.
     */
    protected HashMap<HTTPProxy, HTTPProxy>       replaceMap = new HashMap<HTTPProxy, HTTPProxy>();
    
    /**
     * False by default, so onNoConnection and the dialog path of updateProxyAuth return null
     * without any UI.
     */
    private boolean                               askUserForProxyEnabled = false;
    
    private UpdateHttpClientOptions               settings;
    
    /**
     * A null client means no settings and so no custom proxy. The caches must exist before
     * updateProxy runs.
     */
    public ProxySelectorImpl(HttpClientImpl httpClientImpl) {
        if (httpClientImpl != null) {
            this.settings = httpClientImpl.getSettings();
        }
        
        successCache = createSuccessCache();
        allSuccessCache = createAllSuccessCache();
        cache = createCache();
        updateProxy();
    }
    
    protected HashMap<String, List<HTTPProxy>> createCache() {
        return new HashMap<String, List<HTTPProxy>>();
    }
    
    protected HashSet<HTTPProxy> createAllSuccessCache() {
        return new HashSet<HTTPProxy>();
    }
    
    protected HashMap<String, HashSet<HTTPProxy>> createSuccessCache() {
        return new HashMap<String, HashSet<HTTPProxy>>();
    }
    
    protected String _getTranslationProxyDialogAuthRequired(URL url) {
        return "The Updater cannot connect to the Internet! Your Proxy Server requires authentication. \r\nCheck your credentials...";
    }
    
    protected String _getTranslationProxyDialogNoConnection(URL url) {
        return "The Updater cannot connect to the Internet! Please check your connection settings...";
    }
    
    protected String _getTranslationProxyDialogTitleAuthRequired(URL url) {
        return _AWU.T.proxydialog_title();
    }
    
    protected String _getTranslationProxyDialogTitleNoConnection(URL url) {
        return _AWU.T.proxydialog_title();
    }
    
    private HTTPProxy                      latestUserProxy;
    /**
     * Incremented before taking the lock, so callers still waiting keep latestUserProxy from being
     * cleared.
     */
    private final AtomicInteger            requests = new AtomicInteger();
    
    /**
     * Shows one dialog at a time and lets callers queued behind it reuse the answer. Example:
     * three threads fail together and the first shows the dialog, where the user enters proxy X.
     * The other two then get X without a dialog, and when the count falls back to 0,
     * latestUserProxy is cleared so a later failure asks again. A null answer is not stored, so
     * the next waiter shows its own dialog.
     */
    protected HTTPProxy dialog(final ProxyDialog pd) throws DialogClosedException, DialogCanceledException {
        requests.incrementAndGet();
        System.out.println("Request proxy");
        synchronized (this) {
            try {
                if (latestUserProxy != null) {
                    return latestUserProxy;
                }
                Dialog.getInstance().showDialog(pd);
                HTTPProxy newProxy = pd.getProxy();
                if (newProxy != null) {
                    latestUserProxy = newProxy;
                }
                return newProxy;
            } finally {
                if (requests.decrementAndGet() == 0) {
                    latestUserProxy = null;
                }
            }
            
        }
    }
    
    /**
     * Returns the cached list for the URL's host when there is one, and the same list object is
     * handed out until that entry is dropped. Otherwise the order is: successes for this host (or,
     * if none, successes for any host), the custom proxy, ENV_PROXYLIST, Windows proxies, system
     * proxies, and last HTTPProxy.NONE. Any proxy with an entry in replaceMap is preceded by its
     * replacement.
     */
    @Override
    public List<HTTPProxy> getProxies(URL url) {
        
        synchronized (allSuccessCache) {
            
            List<HTTPProxy> ret = cache.get(url.getHost());
            if (ret != null) { return ret; }
            HTTPProxy rep;
            List<HTTPProxy> lst = new SortedHashSet<HTTPProxy>();
            
            HashSet<HTTPProxy> success = successCache.get(url.getHost());
            if (success != null) {
                for (HTTPProxy p : success) {
                    rep = replaceMap.get(p);
                    if (rep != null) {
                        lst.add(rep);
                    }
                    lst.add(p);
                }
            } else {
                for (HTTPProxy p : allSuccessCache) {
                    rep = replaceMap.get(p);
                    if (rep != null) {
                        lst.add(rep);
                    }
                    lst.add(p);
                }
            }
            
            if (customProxy != null) {
                rep = replaceMap.get(customProxy);
                if (rep != null) {
                    lst.add(rep);
                }
                lst.add(customProxy);
            }
            if (ENV_PROXYLIST != null) {
                for (HTTPProxy p : ENV_PROXYLIST) {
                    rep = replaceMap.get(p);
                    if (rep != null) {
                        lst.add(rep);
                    }
                    lst.add(p);
                    
                }
            }
            if (windowsProxies != null) {
                for (HTTPProxy p : windowsProxies) {
                    rep = replaceMap.get(p);
                    if (rep != null) {
                        lst.add(rep);
                    }
                    lst.add(p);
                    
                }
            }
            if (systemProxies != null) {
                for (HTTPProxy p : systemProxies) {
                    rep = replaceMap.get(p);
                    if (rep != null) {
                        lst.add(rep);
                    }
                    lst.add(p);
                    
                }
            }
            
            lst.add(HTTPProxy.NONE);
            
            ret = new ArrayList<HTTPProxy>(lst);
            cache.put(url.getHost(), ret);
            return ret;
            
        }
        
    }
    
    /**
     * A copy taken under the lock, so callers can iterate it while other threads record successes.
     */
    public HashSet<HTTPProxy> getSuccessCache() {
        synchronized (allSuccessCache) {
            
            return new HashSet<HTTPProxy>(allSuccessCache);
        }
    }
    
    public boolean isAskUserForProxyEnabled() {
        return askUserForProxyEnabled;
    }
    
    /**
     * Returns the user's proxy, or null when asking is disabled or the dialog is closed or
     * cancelled. The dialog is prefilled with the first candidate, or with nothing for an empty
     * list.
     */
    @Override
    public HTTPProxy onNoConnection(List<HTTPProxy> proxyList, URL url) {
        if (!isAskUserForProxyEnabled()) return null;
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
     * Returns true only when the proxy is new for this host, and only then drops the host's cached
     * list so the next build puts it first. Example: the first success of P for host a returns
     * true and clears a's list, while a repeat returns false and keeps it. allSuccessCache grows
     * either way.
     */
    @Override
    public boolean onSuccess(URL url, HTTPProxy proxy) {
        synchronized (allSuccessCache) {
            boolean ret = false;
            
            HashSet<HTTPProxy> lst = successCache.get(url.getHost());
            if (lst == null) {
                lst = createAllSuccessCache();
            }
            ret = lst.add(proxy);
            successCache.put(url.getHost(), lst);
            allSuccessCache.add(proxy);
            
            if (ret) {
                cache.remove(url.getHost());
            }
            return ret;
        }
        
    }
    
    public void setAskUserForProxyEnabled(boolean askUserForProxyEnabled) {
        this.askUserForProxyEnabled = askUserForProxyEnabled;
    }
    
    /**
     * When NTLM is offered and the proxy does not yet prefer the native implementation, this sets
     * that flag on the same object and returns it; otherwise it returns null. A proxy gets this
     * switch once, so a second NTLM failure falls through to the dialog.
     */
    protected HTTPProxy updateNTLMProxyAuth(HTTPProxy usedProxy, List<String> proxyAuths) {
        if (proxyAuths != null) {
            for (String authMethod : proxyAuths) {
                if ("NTLM".equalsIgnoreCase(authMethod)) {
                    if (!usedProxy.isPreferNativeImplementation()) {
                        usedProxy.setPreferNativeImplementation(true);
                        return usedProxy;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Loads the proxy sources and removes overlaps so that each proxy sits in one source. The
     * custom proxy wins over all others, and Windows proxies win over system ones; both win over
     * ENV_PROXYLIST, and since that list is static, every instance sees the removals.
     */
    protected void updateProxy() {
        if (settings != null) {
            HTTPProxyStorable proxyStorable = settings.getProxy();
            if (proxyStorable != null) {
                HTTPProxy p = HTTPProxy.getHTTPProxy(proxyStorable);
                if (p != null) {
                    customProxy = p;
                }
            }
        }
        
        if (CrossSystem.isWindows()) {
            // Retrieve windows proxy config
            windowsProxies = HTTPProxy.getWindowsRegistryProxies();
        }
        // Retrieve system proxy
        systemProxies = HTTPProxy.getFromSystemProperties();
        if (customProxy != null) {
            if (windowsProxies != null) windowsProxies.remove(customProxy);
            if (systemProxies != null) systemProxies.remove(customProxy);
            ENV_PROXYLIST.remove(customProxy);
        }
        
        if (windowsProxies != null && systemProxies != null) {
            systemProxies.removeAll(windowsProxies);
        }
        if (windowsProxies != null) {
            ENV_PROXYLIST.removeAll(windowsProxies);
        }
        if (systemProxies != null) {
            ENV_PROXYLIST.removeAll(systemProxies);
        }
        
    }
    
    /**
     * Tries the NTLM switch first, whose result is recorded as a replacement only if it is a
     * different object. Otherwise, with asking enabled, it shows an auth dialog when auth methods
     * were named, and the no-connection dialog when none were.
     */
    @Override
    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
        
        HTTPProxy ret = updateNTLMProxyAuth(usedProxy, proxyAuths);
        if (ret != null) {
            if (usedProxy != ret) {
                replaceMap.put(usedProxy, ret);
            }
            return ret;
        }
        if (!isAskUserForProxyEnabled()) return null;
        ProxyDialog pd = null;
        if (proxyAuths != null && proxyAuths.size() > 0) {
            pd = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));
            
            pd.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));
            pd.setAuthRequired(true);
            try {
                ret = dialog(pd);
                // The map is updated under the same lock getProxies builds lists with.
                if (usedProxy != ret) {
                    synchronized (allSuccessCache) {
                        replaceMap.put(usedProxy, ret);
                        // the hosts' lists are built anew, with the replacement
                        cache.clear();
                    }
                }
                return ret;
            } catch (DialogClosedException e) {
                Log.exception(Level.WARNING, e);
            } catch (DialogCanceledException e) {
                Log.exception(Level.WARNING, e);
            }
            return null;
        }
        
        return onNoConnection(getProxies(url), url);
        
    }
}
