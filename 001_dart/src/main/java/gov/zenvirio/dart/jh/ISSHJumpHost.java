/*
 * Contract for opening an SSH session to a destination through a jump host, with a settable
 * connect timeout and SSH config properties.
 */
package gov.zenvirio.dart.jh;

import com.jcraft.jsch.Session;

import gov.zenvirio.dart.IUserAndHost;

import java.io.IOException;
import java.util.Properties;

/**
 * SSH Jump host interface
 */
public interface ISSHJumpHost {

    /**
     * Returns a session to dstHost that is already connected, reached through jmpHost.
     */
    Session connect(IUserAndHost dstHost, IUserAndHost jmpHost) throws IOException;
    
    void setTimeout(int timeoutInMillis);
    int getTimeout();
    
    Properties getProperties();
    void setProperty(String key, String value);
    void setProperties(Properties props);
}
