package com.ixvatro.common.util;

/**
 * Receives the progress of a longer job and its end.
 */
public interface IGenericProgressListener {

	/**
	 * Progress so far out of total, in the job's own units; a total of 0 means it is not known.
	 */
	void onProgress(long progress, long total);

	/**
	 * The job has ended; result is whatever the job hands back, often null.
	 */
	void onFinished(boolean success, Object result);
}
