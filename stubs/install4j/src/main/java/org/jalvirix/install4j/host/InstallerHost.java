// Plain stand-in for the installer that loads the actions: a short example host that plays the installer's part. It
// creates an action by class name, sets its bean properties, hands it a context (content folder, variables, messages,
// progress printed to the console) and calls install or uninstall.
package org.jalvirix.install4j.host;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

public class InstallerHost implements InstallerContext, UninstallerContext, ProgressInterface {

    /**
     * java ... InstallerHost install|uninstall &lt;action class&gt; &lt;content folder&gt; [property=value]... [var.name=value]...
     * <p>
     * property=value calls the action's setter; var.name=value sets an installer variable (var.proxylist takes a JSON list
     * of proxy settings). The system property installer.appId gives the application id.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: InstallerHost install|uninstall <action class> <content folder> [property=value]... [var.name=value]...");
            System.exit(2);
        }
        AbstractInstallOrUninstallAction action = (AbstractInstallOrUninstallAction) Class.forName(args[1]).newInstance();
        InstallerHost host = new InstallerHost(new File(args[2]), System.getProperty("installer.appId", "app"));
        for (int i = 3; i < args.length; i++) {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(name.length() + 1);
            if (name.startsWith("var.")) {
                host.setVariable(name.substring(4), name.equals("var.proxylist") ? JSonStorage.restoreFromString(value, new TypeRef<ArrayList<HTTPProxyStorable>>() {
                }) : value);
            } else {
                setProperty(action, name, value);
            }
        }
        boolean ok = "uninstall".equals(args[0]) ? action.uninstall(host) : action.install(host);
        System.out.println("Action " + args[0] + ": " + (ok ? "done" : "failed"));
        System.out.println("[variables] " + host.variables);
        System.exit(ok && host.critical == null ? 0 : 1);
    }

    private static void setProperty(Object bean, String name, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                Class<?> type = m.getParameterTypes()[0];
                m.invoke(bean, type == boolean.class ? (Object) Boolean.valueOf(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("No property " + name + " in " + bean.getClass().getName());
    }

    private static final ResourceBundle   MESSAGES  = ResourceBundle.getBundle("org.jalvirix.install4j.host.messages");

    private final File                    contentDirectory;
    private final String                  applicationId;
    private final HashMap<String, Object> variables = new HashMap<String, Object>();
    private int                           percent   = -1;
    private Throwable                     critical;

    public InstallerHost(File contentDirectory, String applicationId) {
        this.contentDirectory = contentDirectory.getAbsoluteFile();
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public File getContentDirectory() {
        return contentDirectory;
    }

    /**
     * @throws MissingResourceException
     *             for a key that messages.properties beside this class does not hold
     */
    public String getMessage(String key) {
        return MESSAGES.getString(key);
    }

    public String getMessage(String key, Object... arguments) {
        return MessageFormat.format(getMessage(key), arguments);
    }

    public ProgressInterface getProgressInterface() {
        return this;
    }

    public synchronized Object getVariable(String variableName) {
        return variables.get(variableName);
    }

    public void handleCriticalException(Throwable e) {
        critical = e;
        System.out.println("[critical] " + e);
    }

    public synchronized void setVariable(String variableName, Object value) {
        variables.put(variableName, value);
    }

    public void setDetailMessage(String message) {
        System.out.println("[detail] " + message);
    }

    /**
     * The call is ignored here, whereas install4j's progress interface switches the progress bar
     * to an indeterminate display.
     */
    public void setIndeterminateProgress(boolean indeterminateProgress) {
    }

    public synchronized void setPercentCompleted(int percent) {
        if (percent != this.percent) {
            this.percent = percent;
            System.out.println("[progress] " + percent + "%");
        }
    }

    public void setStatusMessage(String message) {
        System.out.println("[status] " + message);
    }
}
