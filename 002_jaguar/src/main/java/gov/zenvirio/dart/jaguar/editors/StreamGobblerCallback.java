/*
 * Callback interface whose one method receives a single data object.
 */
package gov.zenvirio.dart.jaguar.editors;

public interface StreamGobblerCallback {
  public void run(Object data);
}
