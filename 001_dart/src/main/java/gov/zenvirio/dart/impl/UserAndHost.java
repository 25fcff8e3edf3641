/*
 * Immutable user and host pair, built either by splitting a user@host string or by pairing a host
 * with the JVM's user.name. Every path goes through the constructor, which rejects a blank user or
 * host, so the getters never return blank values.
 */
package gov.zenvirio.dart.impl;

import gov.zenvirio.dart.IUserAndHost;

import org.apache.commons.lang3.StringUtils;

public class UserAndHost implements IUserAndHost {
    private final String username;
    private final String host;

    public static IUserAndHost makeFrom(String userAtHost) {
        // Splits at the first '@': "foo@localhost" gives idx 3, user "foo" and host "localhost",
        // while "a@b@c" gives host "b@c". An idx below 1 means there is no '@' (-1) or the user is
        // empty ("@host", 0). "foo@" passes this check but fails the host check in the
        // constructor.
        int idx = userAtHost.indexOf('@');
        if( idx < 1 ) {
            throw new IllegalArgumentException("Invalid user@host: " + userAtHost);
        }
        String user = userAtHost.substring(0, idx);
        String host = userAtHost.substring(idx+1);
        return new UserAndHost(user, host);
    }
    public static IUserAndHost hostForCurrentUser(String hostname) {
        if( StringUtils.isBlank(hostname) ) {
            throw new IllegalArgumentException("Null/empty hostname");
        }
        String username = getSystemUserName();
        return new UserAndHost(username, hostname);
    }
    
    public UserAndHost(String user, String host) {
        checkValid(user, "user");
        checkValid(host, "host");
        this.username = user;
        this.host = host;
    }
    @Override
    public String getUsername() {
        return username;
    }
    @Override
    public String getHost() {
        return host;
    }
    @Override
    public String getUserAtHost() {
        return String.format("%s@%s", username, host);
    }
    @Override
    public String toString() {
        return getUserAtHost();
    }
    private static String getSystemUserName() {
        // Throws IllegalStateException when the JVM has no usable user.name.
        String username = System.getProperty("user.name");
        if( StringUtils.isBlank(username)) {
            throw new IllegalStateException("No username found");
        }
        return username;
    }
    private final void checkValid(String chk, String desc) throws IllegalArgumentException {
        if( StringUtils.isBlank(chk)) {
            throw new IllegalArgumentException(String.format("%s is null/empty", desc));
        }
    }
}
