// Stand-in for the outside utility library: asks the user for a proxy (type, host, port, user, password).
package org.jalvirix.utils.swing.dialog;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxy.TYPE;

public class ProxyDialog {

    private final HTTPProxy proxy;
    private final String    message;
    private String          title = "Proxy";
    private boolean         authRequired;
    private HTTPProxy       result;

    public ProxyDialog(HTTPProxy proxy, String message) {
        this.proxy = proxy;
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    /**
     * @return the proxy the user entered, or null before the dialog was answered
     */
    public HTTPProxy getProxy() {
        return result;
    }

    void show() throws DialogClosedException, DialogCanceledException {
        JComboBox<TYPE> type = new JComboBox<TYPE>(new TYPE[] { TYPE.HTTP, TYPE.SOCKS5, TYPE.NONE });
        JTextField host = new JTextField(proxy == null || proxy.getHost() == null ? "" : proxy.getHost());
        JTextField port = new JTextField(proxy == null ? "8080" : String.valueOf(proxy.getPort()));
        JTextField user = new JTextField(proxy == null || proxy.getUser() == null ? "" : proxy.getUser());
        JPasswordField pass = new JPasswordField();
        if (proxy != null && proxy.getType() != TYPE.NONE) {
            type.setSelectedItem(proxy.getType());
        }
        Object[] fields = authRequired ? new Object[] { message, "User", user, "Password", pass } : new Object[] { message, "Type", type, "Host", host, "Port", port, "User", user, "Password", pass };
        int answer = JOptionPane.showConfirmDialog(null, fields, title, JOptionPane.OK_CANCEL_OPTION);
        if (answer == JOptionPane.CLOSED_OPTION) {
            throw new DialogClosedException(title);
        }
        if (answer != JOptionPane.OK_OPTION) {
            throw new DialogCanceledException(title);
        }
        if (authRequired && proxy != null) {
            result = new HTTPProxy(proxy.getType(), proxy.getHost(), proxy.getPort());
        } else if (type.getSelectedItem() == TYPE.NONE) {
            result = HTTPProxy.NONE;
            return;
        } else {
            result = new HTTPProxy((TYPE) type.getSelectedItem(), host.getText().trim(), Integer.parseInt(port.getText().trim()));
        }
        result.setUser(user.getText().length() == 0 ? null : user.getText());
        result.setPass(new String(pass.getPassword()));
    }
}
