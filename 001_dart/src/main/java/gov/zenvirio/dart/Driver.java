/*
 * Command-line entry point that parses options, stores optional Kerberos and JAAS settings as JVM
 * system properties, then opens an SSH session to the destination host tunnelled through a jump
 * host. The destination and the jump host come from user@host strings turned into IUserAndHost
 * values. Both are required: a blank one prints a message and the help text. Once connected, it
 * runs two remote commands through PostTestCommands, prints their output and disconnects. Any
 * exception, including option parse errors and bad user@host strings, is printed as a stack trace.
 */
package gov.zenvirio.dart;

import com.jcraft.jsch.Session;

import gov.zenvirio.dart.impl.UserAndHost;
import gov.zenvirio.dart.jh.ISSHJumpHost;
import gov.zenvirio.dart.jh.impl.SSHJumpHost;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

public class Driver
{
    public static void main( String[] args )
    {
        try {
            // Each option uses the same text for its short and long name, so "-dst" and "--dst"
            // both work.
            Options opts = new Options();
            opts.addOption("h", "help", false, "help");
            opts.addOption("dst", "dst", true, "specify in user@host format for destination host");
            opts.addOption("jh", "jh", true, "Specify Jump Host in user@host format");
            opts.addOption("jaas", "jaas", true, "jaas file");
            opts.addOption("krb5", "krb5", true, "Specify the krb5.conf file");
            opts.addOption("debug", "debug", false, "Set for krb5 debug");
            CommandLineParser parser = new DefaultParser();
            CommandLine cmdLine = parser.parse(opts,  args);
            
            if( cmdLine.hasOption("h") || cmdLine.hasOption("help")) {
                showHelp(opts);
                return;
            }
            
            // These system properties are set before the connection below, so they are already in
            // place when GSSAPI authentication runs inside connect.
            if( cmdLine.hasOption("krb5") ) {
                setKrb5Conf( cmdLine.getOptionValue("krb5") );
            }
            if( cmdLine.hasOption("debug") ) {
                setKrb5Debug(true);
            }
            if( cmdLine.hasOption("jaas") ) {
                setJaasConf( cmdLine.getOptionValue("jaas"));
            }

            String dst = cmdLine.getOptionValue("dst");
            if( StringUtils.isBlank(dst) ) {
                System.err.println("No dest host specified");
                showHelp(opts);
                return;
            }
            // Throws IllegalArgumentException for a string with no '@' or an empty user part, and
            // the outer catch prints it.
            IUserAndHost dstHost = UserAndHost.makeFrom(dst);
            String jh = cmdLine.getOptionValue("jh");
            if( StringUtils.isBlank(jh) ) {
                System.err.println("No jump host");
                showHelp(opts);
                return;
            }
            IUserAndHost jmpHost = UserAndHost.makeFrom(jh);
            
            ISSHJumpHost sshJumpHost = new SSHJumpHost();
            Session session = sshJumpHost.connect(dstHost, jmpHost);
            
            // Disconnect sits in finally so the session closes even when a remote command fails.
            try {
                doSomeTests(session, dstHost);
            }
            finally {
                session.disconnect();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    private static void showHelp(Options opts) {
        HelpFormatter fmtr = new HelpFormatter();
        fmtr.printHelp("prog", opts);
    }
    /**
     * Runs hostname and then id over the one session, and each command gets its own exec channel.
     */
    private static void doSomeTests(Session session, IUserAndHost uh) throws Exception {
        PostTestCommands ptc = new PostTestCommands();
        String ptcRes = ptc.sendHostnameFull(session);
        System.out.println("hostname: " + ptcRes);
        ptcRes = ptc.sendId(session);
        System.out.println("user: " + ptcRes);
    }
    private static void setJaasConf(String filename) {
        System.setProperty("java.security.auth.login.config", filename);
    }
    private static void setKrb5Debug(boolean val) {
        System.setProperty("sun.security.krb5.debug", Boolean.toString(val));
    }
    private static void setKrb5Conf(String filename) {
        if( StringUtils.isBlank(filename)) {
            throw new IllegalArgumentException("blank/null krb5.conf filename");
        }
        System.setProperty("java.security.krb5.conf", filename);
    }
}
