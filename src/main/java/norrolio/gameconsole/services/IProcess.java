/*
 * Handle to a running process whose only operation is stopping it.
 */
package norrolio.gameconsole.services;

public interface IProcess {
	void stop();
}
