/*
 * Supplies credentials for HTTP connections. For the server, the first request after the command
 * gave both u: and p: is answered from HttpsTunnel's stored pair; later requests, and every proxy
 * request, open a modal user and password dialog over the owner window. A server pair typed into
 * the dialog replaces the stored one.
 */
import java.awt.GridLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** The window's twin of CommandLineAuthenticator: asks in a modal dialog.
 */
class PopupAuthenticatorW extends Authenticator {
    /**
     * Set once the stored or typed server pair has been given, so the stored pair is offered at
     * most once and any later server request shows the dialog.
     */
    private boolean _notFirstTime = false;
    private JFrame _owner;

    PopupAuthenticatorW(JFrame owner) {
        _owner = owner;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        String title;
        boolean proxy = getRequestorType() == RequestorType.PROXY;
        if (proxy) {
            title = "Proxy requires authentication";
        } else if (HttpsTunnel._user == null || HttpsTunnel._pass == null || _notFirstTime) {
            title = "Server requires authentication";
        } else {
            _notFirstTime = true;
            return new PasswordAuthentication(HttpsTunnel._user, HttpsTunnel._pass.toCharArray());
        }
        JTextField userField = new JTextField(20);
        JPasswordField passField = new JPasswordField(20);
        JPanel p = new JPanel(new GridLayout(2, 2));
        p.add(new JLabel("User name:"));
        p.add(userField);
        p.add(new JLabel("Password:"));
        p.add(passField);
        if (JOptionPane.showConfirmDialog(_owner, p, title, JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            // Cancel or closing the dialog returns null, so the connection goes on without
            // credentials.
            return null;
        }
        String user = userField.getText().trim();
        String pass = new String(passField.getPassword());
        // Proxy credentials are not stored, so they never become the server's user and password.
        if (!proxy) {
            HttpsTunnel._user = user;
            HttpsTunnel._pass = pass;
            _notFirstTime = true;
        }
        return new PasswordAuthentication(user, pass.toCharArray());
    }
}
