/*
 * Supplies the command that prints this host's fully qualified name.
 */
package gov.zenvirio.dart.sshcmd;

public class SSHCmd_HostnameFull implements ISSHCommand {

	@Override
	public String getCommand() {
		return "hostname -f";
	}

}
