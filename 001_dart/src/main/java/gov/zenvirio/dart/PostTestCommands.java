/*
 * Runs fixed remote commands over an already connected JSch session and returns their standard
 * output as text. Each send method builds one ISSHCommand, passes it to execCommand and wraps any
 * JSchException in an IOException. execCommand opens a fresh exec channel, polls it until the
 * remote command ends, and closes only that channel, so the session stays usable for the next
 * command.
 */
package gov.zenvirio.dart;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import gov.zenvirio.dart.sshcmd.ISSHCommand;
import gov.zenvirio.dart.sshcmd.SSHCmd_HostnameFull;
import gov.zenvirio.dart.sshcmd.SSHCmd_Id;
import gov.zenvirio.dart.sshcmd.SSHCmd_IdAndUpTime;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostTestCommands {
    private static final Logger _log = LogManager.getLogger(PostTestCommands.class);

    public String sendId(Session session) throws IOException {
        try {
            return execCommand(session, new SSHCmd_Id());
        }
        catch( JSchException e ) {
            throw new IOException(e);
        }
    }
    public String sendHostnameFull(Session session) throws IOException
    {
        try {
            return execCommand(session, new SSHCmd_HostnameFull());
        }
        catch( JSchException e ) {
            throw new IOException(e);
        }
    }
    public String sendIdAndUptime(Session session) throws IOException {
        try {
            return execCommand(session, new SSHCmd_IdAndUpTime());
        }
        catch( JSchException e ) {
            throw new IOException(e);
        }
    }
    /**
     * Runs one command on its own exec channel and returns all of its stdout as a string. stderr
     * goes straight to System.err, which stays open, and is not part of the result.
     */
    public String execCommand(Session session, ISSHCommand cmd) throws JSchException, IOException {
        ChannelExec channel = (ChannelExec)session.openChannel("exec");
        channel.setCommand(cmd.getCommand());
        // Null input means nothing is sent to the remote command's stdin.
        channel.setInputStream(null);
        channel.setErrStream(System.err, true);
        // The stream is requested before connect() so it is hooked up before the remote command
        // can produce output.
        InputStream in = channel.getInputStream();
        
        channel.connect();
        
        StringBuilder sb = new StringBuilder();
        
        try {
            byte[] tmp = new byte[1024];
            
            // Each pass drains whatever bytes are ready, then checks whether the channel has
            // closed. If it hasn't, the loop sleeps one second, so a command that ends just after
            // a check adds up to about a second of delay.
            while( true ) {
                while( in.available() > 0 ) {
                    int bytesRead = in.read(tmp, 0 , tmp.length);
                    if( bytesRead < 0 ) break;
                    sb.append(new String(tmp, 0, bytesRead));
                }
                if( channel.isClosed() ) {
                    // Output can still be buffered after the close, so it is drained before the
                    // loop exits.
                    if( in.available() > 0 ) continue;
                    _log.trace("exit-status: {}", channel.getExitStatus());
                    break;
                }
                // wait before polling the channel again
                try {
                    // An interrupt is swallowed, and polling simply carries on.
                    Thread.sleep(1000);
                }
                catch( Exception e )
                {
                }
            }
        }
        finally {
            // Only this channel is closed, and the Session is left to the caller.
            channel.disconnect();
            if( _log.isTraceEnabled() ) {
                _log.trace("\n{}", sb.toString());
            }
        }
        
        return sb.toString();
    }
}
