/*
 * Builds JSch sessions that reach a destination host through a jump host and authenticate with
 * GSSAPI only. connect turns the jump host into an "ssh -K user@host -W %h:%p" template and wraps
 * it in SSHJumpHostProxyCommand. It then loads ~/.ssh/known_hosts, applies the stored config and
 * connects with the stored timeout. The timeout and the config can be changed between connects,
 * and each later session uses the new values.
 */
package gov.zenvirio.dart.jh.impl;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;

import gov.zenvirio.dart.IUserAndHost;
import gov.zenvirio.dart.JSchLoggerToLog4j;
import gov.zenvirio.dart.jh.ISSHJumpHost;
import gov.zenvirio.dart.jh.SSHJumpHostProxyCommand;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SSHJumpHost implements ISSHJumpHost {
    private final JSch jsch;
    private int timeout;
    private Properties config;
    
    public SSHJumpHost() {
        // This sets the logger for all of JSch in this JVM, not just for this instance.
        JSch.setLogger(new JSchLoggerToLog4j());
        jsch = new JSch();
        // Default connect timeout is 15 seconds.
        timeout = 15000;
        config = initProperties();
    }
	
	@Override
    public Session connect(IUserAndHost dstHost, IUserAndHost jmpHost) throws IOException {
	    String proxyCmd = getProxyCommandString(jmpHost);
	    try {
	        jsch.setKnownHosts(getKnownHostsFile());
	        // No port is given, so JSch uses SSH's default port 22, and the proxy command receives
	        // that host and port.
	        Session session = jsch.getSession(dstHost.getUsername(), dstHost.getHost());
	        Proxy proxy = new SSHJumpHostProxyCommand(proxyCmd);
	        session.setProxy(proxy);
	        session.setConfig(config);
	        session.connect(getTimeout());
	        return session;
	    }
	    catch( JSchException e ) {
	        throw new IOException(e);
	    }
	}
	@Override
    public void setTimeout(int timeoutInMillis) {
        this.timeout = timeoutInMillis;
    }
	@Override
    public int getTimeout() {
        return this.timeout;
    }
    @Override
    public Properties getProperties() {
        // Returns a copy, so edits to it do not change the config that connect uses.
        Properties props = new Properties();
        props.putAll(config);
        return props;
    }
    @Override
    public void setProperty(String key, String value) {
        config.setProperty(key, value);
    }
    @Override
    public void setProperties(Properties props) {
        // Replaces the whole config, so the GSSAPI defaults from initProperties are gone unless
        // props supplies them.
        config = new Properties();
        config.putAll(props);
    }
    private Properties initProperties() {
        Properties props = new Properties();
        // authenticate with GSSAPI only
        props.setProperty("PreferredAuthentications", "gssapi-with-mic");
        // custom GSSAPI user auth implementation
        props.setProperty("userauth.gssapi-with-mic", "com.jcraft.jsch.DARTUserAuthGSSAPIWithMIC");
        return props;
    }
    private String getProxyCommandString(IUserAndHost jmpHost) {
        StringBuilder sb = new StringBuilder();
        sb.append("ssh");
        sb.append(" -K");  // enable GSS
        sb.append(" ");
        sb.append(jmpHost.getUserAtHost());
        sb.append(" -W %h:%p");
        // example: ssh -K foo@localhost -W %h:%p
        return sb.toString();
    }
    private static String getKnownHostsFile() {
        return new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts").getPath();
    }
}
