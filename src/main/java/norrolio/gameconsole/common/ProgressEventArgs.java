/*
 * Event payload holding one integer progress value, set at construction.
 */
package norrolio.gameconsole.common;

public class ProgressEventArgs extends EventArgs {
	private int mProgress;
	
	public ProgressEventArgs(int progress) {
		setProgress(progress);
	}
	
	private void setProgress(int progress) {
		this.mProgress = progress;
	}
	
	public int getProgress() {
		return this.mProgress;
	}
	
	/**
	 * Equality and hash use only the progress value, so subclass instances with equal progress but
	 * different other fields compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if ((o instanceof ProgressEventArgs) == false) {
			return false;
		}
		return this.mProgress == ((ProgressEventArgs) o).mProgress;
	}
	
	@Override
	public int hashCode() {
		return mProgress;
	}
}
