/*
 * JSch Proxy that reaches the target by running a local command and using its stdin and stdout as
 * the connection. The command template has %h and %p filled with the host and port that JSch asks
 * for. connect starts the process, the stream getters hand its pipes to JSch, and close ends it.
 */
package gov.zenvirio.dart.jh;

import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JSch ProxyCommand
 */
public class SSHJumpHostProxyCommand implements Proxy {
    private static final Logger _log = LogManager.getLogger(SSHJumpHostProxyCommand.class);
    private final String baseCommand;
    private Process process = null;
    private InputStream in = null;
    private OutputStream out = null;
    
    public SSHJumpHostProxyCommand(String baseCommand) {
        this.baseCommand = baseCommand;
    }
    
    @Override
    public void connect(SocketFactory socket_factory, String host, int port, int timeout) throws Exception {
        // With the template "ssh -K foo@localhost -W %h:%p", host "db" and port 22, the command
        // becomes "ssh -K foo@localhost -W db:22".
        String cmd = baseCommand.replace("%h", host);
        cmd = cmd.replace("%p", Integer.toString(port));
        _log.debug("ProxyCommand connect using: {}", cmd);
        
        // Runtime.exec(String) splits the command on whitespace, with no shell quoting.
        process = Runtime.getRuntime().exec(cmd);
        in = process.getInputStream();
        out = process.getOutputStream();
    }
    @Override
    public InputStream getInputStream() {
        return in;
    }
    @Override
    public OutputStream getOutputStream() {
        return out;
    }
    /**
     * There is no socket, because all traffic goes through the process pipes.
     */
    @Override
    public Socket getSocket() {
        return null;
    }
    @Override
    public void close() {
        // Setting process to null makes a second close a no-op.
        if( process != null ) {
            IOUtils.closeQuietly(process.getErrorStream());
            IOUtils.closeQuietly(process.getOutputStream());
            IOUtils.closeQuietly(process.getInputStream());
            
            process.destroy();
            process = null;
        }
    }
}
