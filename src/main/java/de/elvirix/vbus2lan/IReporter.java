package de.elvirix.vbus2lan;

/**
 * Callback through which a long-running process reports exceptions and progress within a given
 * range.
 */
public interface IReporter {

	/**
	 * Reports exception
	 * @param ex Exception
	 */
	public void reportException(Throwable ex);

	/**
	 * Reports progress of process.
	 * @param task Current task or subtask
	 * @param startRange Start range of progressbar
	 * @param endRange end range of progressbar
	 * @param progress Progress
	 */
	public void reportProgress(String task, int startRange, int endRange, int progress);

}
