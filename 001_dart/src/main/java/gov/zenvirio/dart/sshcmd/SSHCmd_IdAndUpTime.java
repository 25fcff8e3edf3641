/*
 * Supplies one string chaining four shell commands that run in order.
 */
package gov.zenvirio.dart.sshcmd;

public class SSHCmd_IdAndUpTime implements ISSHCommand {

	@Override
	public String getCommand() {
		// Semicolons run each part even if an earlier one fails; head keeps five login records.
		return "hostname -s;"
				+ "id -un;"
				+ "uptime;"
				+ "last | head -n5";
	}

}
