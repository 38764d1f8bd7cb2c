/*
 * Dialog that edits the JVM's HTTP proxy system properties through annotated getter/setter pairs,
 * which AdaptableHelper and ObjectAdapterFactory turn into input fields. Getters read the system
 * properties and fall back to guessed values when a property is unset. Setters write straight into
 * the system properties and keep the http and https host and port in step. OK writes the current
 * values back and saves them to the application ini when a host is set, or removes them when it is
 * not; Cancel and removeProxy clear both the system properties and the ini entries.
 */
package org.welrano.ui;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.welrano.adapters.AdaptableHelper;
import org.welrano.adapters.ObjectAdapterFactory;
import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.Flags;
import org.welrano.caf.IAdaptableObject;
import org.welrano.net.StandardProxySelector;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.ApplicationIni;
import org.welrano.swt.ImageRegistry;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HTTPProxyDialog extends TitleAreaDialog implements IAdaptableObject {

    private static final Log log = Activator.getDefault().log;

    public static final String F_HOST = "Proxy Host";
    public static final String F_NO_PROXY = "Non Proxy Hosts";
    public static final String F_PORT = "Proxy Port";
    public static final String F_USER = "Proxy User";
    public static final String F_PWD = "Proxy Password";
    public static final String F_SCRIPT = "Proxy Script (PAC)";

    /**
     * The keys that are copied to, and removed from, both the system properties and the ini.
     */
    private static final String[] PROPS = {
            "http.proxyHost", 
            "https.proxyHost",
            "http.nonProxyHosts",
            "http.proxyPort",
            "https.proxyPort",
            "http.proxyUser", 
            "http.proxyPassword",
            "http.proxyScript"
    };
    private String title;
    private String subtitle = "HTTP Proxy configuration";
    private String msg;
    private AdaptableHelper helper;

    @AdaptableField(name = F_HOST)
    String getProxyHost() {
        // With no known proxy host, a host is guessed from the local machine's name.
        String host = StandardProxySelector.getProxyHost();
        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getCanonicalHostName();
                final int i = host.indexOf('.');
                if (i > 0) {
                    try {
                        Integer.parseInt(host.substring(0, i));
                    } catch (NumberFormatException nfe) {
                        host = "proxy" + host.substring(i);
                    }
                } else {
                    final byte[] addr = InetAddress.getLocalHost().getAddress();
                    if (addr.length == 4) {
                        addr[3] = 1;
                        final StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < addr.length; j++) {
                            if (j > 0) {
                                sb.append('.');
                            }
                            // Masking with 0xff prints octets above 127 unsigned instead of
                            // negative.
                            sb.append(Integer.toString(addr[j] & 0xff));
                        }
                        return sb.toString();
                    }
                }
            } catch (Throwable e) {
                // Any failure yields an empty host, which saveProxy treats as no proxy.
                host = "";
            }
        }
        return host;
    }

    @AdaptableField(name = F_HOST)
    void setProxyHost(String proxyHost) {
        System.getProperties().setProperty("http.proxyHost", proxyHost);
        System.getProperties().setProperty("https.proxyHost", proxyHost);
    }

    @AdaptableField(name = F_NO_PROXY)
    String getNonProxyHosts() {
        String hosts = System.getProperties().getProperty("http.nonProxyHosts");
        if (hosts == null) {
            String h;
            try {
                h = InetAddress.getLocalHost().getCanonicalHostName() + ",";
            } catch (Throwable e) {
                h = "";
            }
            hosts = h + "localhost,127.0.0.1";
        }
        return hosts;
    }

    @AdaptableField(name = F_NO_PROXY)
    void setNonProxyHosts(final String hosts) {
        // Commas and semicolons become '|', the separator that http.nonProxyHosts uses.
        System.getProperties().setProperty("http.nonProxyHosts", hosts.replace(',', '|').replace(';', '|'));
    }

    @AdaptableField(name = F_PORT, flags = Flags.Flag.INTEGER, min = 0, max = 65535)
    int getProxyPort() {
        try {
            // A missing property makes parseInt(null) throw, so both a missing and a non-numeric
            // value give the default 3128.
            return Integer.parseInt(System.getProperties().getProperty("http.proxyPort"));
        } catch (Throwable e) {
            return 3128;
        }
    }

    @AdaptableField(name = F_PORT)
    void setProxyPort(int port) {
        System.getProperties().setProperty("http.proxyPort", Integer.toString(port));
        System.getProperties().setProperty("https.proxyPort", Integer.toString(port));
    }

    @AdaptableField(name = F_USER)
    String getProxyUser() {
        // The user, password and script getters return null when the property is unset.
        return System.getProperties().getProperty("http.proxyUser");
    }

    @AdaptableField(name = F_USER)
    void setProxyUser(String user) {
        System.getProperties().setProperty("http.proxyUser", user);
    }

    @AdaptableField(name = F_PWD)
    String getProxyPWD() {
        return System.getProperties().getProperty("http.proxyPassword");
    }

    @AdaptableField(name = F_PWD)
    void setProxyPWD(String pwd) {
        System.getProperties().setProperty("http.proxyPassword", pwd);
    }

    @AdaptableField(name = F_SCRIPT)
    String getProxyScript() {
        return System.getProperties().getProperty("http.proxyScript");
    }

    @AdaptableField(name = F_SCRIPT)
    void setProxyScript(String script) {
        System.getProperties().setProperty("http.proxyScript", script);
    }

    public HTTPProxyDialog(Shell parent, String title, String subtitle, String msg) {
        super(parent);
        this.title = title;
        this.subtitle = subtitle;
        this.msg = msg;
        this.helper = new AdaptableHelper(this);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Any failure is printed, and null is returned instead of the dialog contents.
        try {
            Control c = super.createContents(parent);
            setTitle(subtitle);
            setTitleImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/proxy64x64.png"));
            setMessage(msg);
            Composite comp = (Composite) getDialogArea();
            comp.setLayout(new GridLayout(3, false));
            // The dialog area is emptied so that only the generated input fields fill the
            // three-column grid.
            for (Control child : comp.getChildren()) {
                child.dispose();
            }
            ObjectAdapterFactory.createInputFields(comp, this);
            getShell().setText(title);
            getButton(OK).setText(I18N.SET_PROXY.value());
            // Cancel is labelled as the choice to use no proxy, and cancelPressed clears the
            // proxy.
            getButton(CANCEL).setText(I18N.NO_PROXY.value());
            return c;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    @Override
    public FieldInfo[] getFieldInfos() {
        return helper.getFieldInfos();
    }

    @Override
    public FieldInfo getFieldInfo(String fieldName) {
        return helper.getFieldInfo(fieldName);
    }

    public AbstractAdapter<String> getLabelAdapter() {
        return helper.getLabelAdapter();
    }

    public String getLabel() {
        return helper.getLabel();
    }

    public void updateAll() {
        helper.updateAll();
    }

    @Override
    protected void okPressed() {
        // The values are written back so that guessed defaults for host, port and non-proxy hosts
        // become real system properties before saving.
        setProxyHost(getProxyHost());
        setProxyPort(getProxyPort());
        setNonProxyHosts(getNonProxyHosts());
        // User, password and script have no default; unset ones stay unset.
        if (getProxyUser() != null) setProxyUser(getProxyUser());
        if (getProxyPWD() != null) setProxyPWD(getProxyPWD());
        if (getProxyScript() != null) setProxyScript(getProxyScript());
        saveProxy();
        super.okPressed();
    }

    public static void saveProxy() {
        final Map<String, String> props = new HashMap<String, String>();
        try {
            // A read failure is ignored, and saving goes on with whatever the map holds.
            ApplicationIni.readProps(props);
        } catch (Throwable t) {
        }
        try {
            // A non-empty host stores the proxy entries; a null or empty host removes them from
            // the ini.
            if (System.getProperties().getProperty("http.proxyHost") != null && System.getProperties().getProperty("http.proxyHost").length() > 0) {
                setProxyProperties(props);
            } else {
                removeProxyProperties(props);
            }
            ApplicationIni.storeProps(props);
        } catch (Throwable t) {
            log.warning(t);
        }
    }

    private static void setProxyProperties(final Map<String, String> props) {
        // Only properties that are set get copied. The http host and port come before their https
        // keys in PROPS, so the https value mirrored here is the one stored on a later pass.
        for (final String p : PROPS) {
            final String s = System.getProperties().getProperty(p);
            if (s != null) {
                if ("http.proxyHost".equals(p)) {
                    System.getProperties().setProperty("https.proxyHost", s);
                } else if ("http.proxyPort".equals(p)) {
                    System.getProperties().setProperty("https.proxyPort", s);
                }
                ApplicationIni.put(props, p, s);
            }
        }
    }

    @Override
    protected void cancelPressed() {
        try {
            final Map<String, String> props = new HashMap<String, String>();
            // If reading the ini throws, neither the system properties nor the ini change, but the
            // dialog still closes.
            ApplicationIni.readProps(props);
            removeProxyProperties();
            removeProxyProperties(props);
            ApplicationIni.storeProps(props);
        } catch (Throwable t) {
            log.warning(t);
        }
        super.cancelPressed();
    }

    private static void removeProxyProperties() {
        for (final String p : PROPS) {
            System.getProperties().remove(p);
        }
    }

    private static void removeProxyProperties(final Map<String, String> props) {
        for (final String p : PROPS) {
            props.remove(p);
        }
    }

    public static void removeProxy() {
        // The system properties are cleared first, so they are gone even if updating the ini
        // fails.
        removeProxyProperties();
        try {
            final Map<String, String> props = new HashMap<String, String>();
            ApplicationIni.readProps(props);
            removeProxyProperties(props);
            ApplicationIni.storeProps(props);
        } catch (Throwable t) {
            log.warning(t);
        }
    }

}
