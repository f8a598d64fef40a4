/*
 * Callbacks for a process's start, progress and end, each given the sender and progress arguments.
 */
package norrolio.gameconsole.common;

public interface IProcessListener<T extends ProgressEventArgs>
{
	void onStart(Object sender, T t);
    void OnProgress(Object sender, T t);	
    void onEnd(Object sender, T t);	
}
