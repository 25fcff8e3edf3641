/*
 * Supplies the command that prints only the effective user's name.
 */
package gov.zenvirio.dart.sshcmd;

public class SSHCmd_Id implements ISSHCommand {

	@Override
	public String getCommand() {
		return "id -un";
	}

}
