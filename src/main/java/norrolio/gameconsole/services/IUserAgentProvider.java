/*
 * Supplies a user-agent string and hides how that string is built.
 */
package norrolio.gameconsole.services;

public interface IUserAgentProvider {
	public String getUserAgent();
}
