/*
 * Defines the one contract each command class meets: return the shell command text as a single
 * string.
 */
package gov.zenvirio.dart.sshcmd;

public interface ISSHCommand {

	public abstract String getCommand();

}
