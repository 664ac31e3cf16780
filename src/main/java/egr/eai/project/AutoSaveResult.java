package egr.eai.project;

/**
 * TryAgain differs from Failed: the save did not fail but may be retried later.
 */
public enum AutoSaveResult
{
	/**
	 * Saving finished successfully.
	 */
	Ok,
	/**
	 * Saving failed.
	 */
	Failed,
	/**
	 * Saving was canceled.
	 */
	Canceled,
	/**
	 * Couldn't save now but try again some time later.
	 */
	TryAgain
}
