/*
 * Read-only user and host pair, which can also be rendered as one user@host string.
 */
package gov.zenvirio.dart;

public interface IUserAndHost {
    String getUsername();
    String getHost();
    String getUserAtHost();
}
