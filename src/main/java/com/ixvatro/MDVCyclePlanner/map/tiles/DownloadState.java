/*
 * Holds the mutable state of one route's download job: an id, the route, a state code from the
 * STATE_ constants, progress against a total, and an error count with the last error code.
 * Equality and hash use only the route and the id, so a state stays the same set or map key while
 * its progress and state change.
 */
package com.ixvatro.MDVCyclePlanner.map.tiles;

import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;

class DownloadState {
	public static final int STATE_PAUSE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_ENQUEUED = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_ERROR = 4;

	/**
	 * Stays -1 until an id is given; the no-argument constructor leaves it so, with the route
	 * null.
	 */
	long id = -1;
	private PersistentCycleRoute trip;
	int state;
	long progress;
	long total;

	int errorCounter;
	int lastErrorCode;

	public DownloadState() {
	}

	public DownloadState(final long id, final PersistentCycleRoute trip, final int state) {
		this.id = id;
		this.trip = trip;
		this.state = state;
	}

	/**
	 * Copies every field; the copy shares the same route object rather than a copy of it.
	 */
	public DownloadState(final DownloadState state) {
		this.id = state.getId();
		this.trip = state.getPersistentCycleRoute();
		this.state = state.getState();
		this.progress = state.getProgress();
		this.total = state.getTotal();
		this.errorCounter = state.getErrorCounter();
		this.lastErrorCode = state.getLastErrorCode();
	}

	public long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public PersistentCycleRoute getPersistentCycleRoute() {
		return this.trip;
	}

	public void setPersistentCycleRoute(final PersistentCycleRoute trip) {
		this.trip = trip;
	}

	public int getState() {
		return this.state;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public long getProgress() {
		return this.progress;
	}

	public void setProgress(final long progress) {
		this.progress = progress;
	}

	public long getTotal() {
		return this.total;
	}

	public void setTotal(final long total) {
		this.total = total;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.trip.hashCode();
		// Folds the 64-bit id into an int by XOR of its high and low halves; an id of 5 gives 5.
		result = prime * result + (int) (this.id ^ (this.id >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final DownloadState other = (DownloadState) obj;
		if (!this.trip.equals(other.getPersistentCycleRoute())) return false;
		if (this.id != other.id) return false;

		return true;
	}

	@Override
	public String toString() {
		return "DownloadState [id=" + this.id + ", trip=" + this.trip.toString() + ", state=" + this.state + ", progress=" + this.progress + ", total=" + this.total + ", errorCounter=" + this.errorCounter
				+ ", lastErrorCode=" + this.lastErrorCode + "]";
	}

	public int getErrorCounter() {
		return this.errorCounter;
	}

	public void setErrorCounter(final int errorCounter) {
		this.errorCounter = errorCounter;
	}

	public int getLastErrorCode() {
		return this.lastErrorCode;
	}

	public void setLastErrorCode(final int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public int progressPercent() {
		// Float division, then truncation: 50 of 200 gives 25, 1 of 3 gives 33. With a total of 0,
		// a progress of 0 gives NaN, cast to 0, and any other progress gives Infinity, cast to
		// Integer.MAX_VALUE.
		return (int) ((float) this.progress / this.total * 100);
	}
}
