package com.jcraft.jsch;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * GSSAPI user authentication that first logs in with the JAAS configuration named by
 * java.security.auth.login.config (the Driver's -jaas) and runs the GSSAPI exchange as that
 * subject, so the Kerberos credentials come from the JAAS login. With no JAAS entry it is the
 * plain JSch method. It sits in JSch's package because its parent class is package-private.
 */
public class DARTUserAuthGSSAPIWithMIC extends UserAuthGSSAPIWithMIC {
    private static final String JAAS_ENTRY = "com.sun.security.jgss.krb5.initiate";

    @Override
    public boolean start(Session session) throws Exception {
        Subject subject = login(session);
        if( subject == null ) {
            return super.start(session);
        }
        try {
            return Subject.doAs(subject, (PrivilegedExceptionAction<Boolean>) () -> super.start(session));
        }
        catch( PrivilegedActionException e ) {
            throw e.getException();
        }
    }
    private static Subject login(Session session) {
        if( System.getProperty("java.security.auth.login.config") == null ) {
            return null;
        }
        try {
            LoginContext lc = new LoginContext(JAAS_ENTRY);
            lc.login();
            return lc.getSubject();
        }
        catch( LoginException e ) {
            session.getLogger().log(Logger.WARN, "JAAS login failed: " + e.getMessage());
            return null;
        }
    }
}
