/*
 * Download progress that adds a stage State and a count of requested bytes to DownloadProgress.
 * Updates come from cloneForUpdate, which builds a new instance: the superclass fills the base
 * fields, then override fills this class's two fields, and any null argument keeps the current
 * value. equals and hashCode include both added fields.
 */
package com.apple.fashion.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

	public enum State {
		QUOTA_PENDING,
		QUOTA,
		ENTITLEMENT,
        METADATA,
		DOWNLOADING,
		NONCE,
		COMPLETED
	}

	/**
	 * A new progress starts at QUOTA_PENDING with zero requested bytes.
	 */
	private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0;

	public FolioDownloadProgress(long totalBytes) {
		super(totalBytes);
	}
	
	public State getState() {
		return _state;
	}

    public long getTotalRequestedBytes () { return _totalRequestedBytes; }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 31 * hash + (_state == null ? 0 : _state.hashCode());
        // Folds the 64-bit count into an int by XOR-ing its high and low halves, as Long.hashCode
        // does.
        hash = 31 * hash + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact class must match, so an instance of a subclass never equals a
        // FolioDownloadProgress.
        if (getClass() != obj.getClass())
            return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state)
            return false;
        if (_totalRequestedBytes != other._totalRequestedBytes)
            return false;
        return true;
    }

    public FolioDownloadProgress cloneForUpdate(
		Long newTotalBytes,
        Long newTotalRequestedBytes,
		Long newBytesDownloaded,
		Long newBytesExtracted,
		Long newBytesValidated,
		State newState
	) {		
		// A null total keeps the current total, and the constructor needs a total before anything
		// else is copied.
		long totalBytes = newTotalBytes == null ? getTotalBytes() : newTotalBytes;
		FolioDownloadProgress result = new FolioDownloadProgress(totalBytes);
		super.override(result, newTotalBytes, newBytesDownloaded, newBytesExtracted, newBytesValidated);
        this.override(result, newTotalRequestedBytes, newState);
		
		return result;
	}

    protected void override(FolioDownloadProgress clone, Long newTotalRequestedBytes, State newState) {

        // A null argument keeps the current value. For example, cloneForUpdate(null, 500L, null,
        // null, null, null) changes only the requested bytes to 500 and keeps the state.
        clone._totalRequestedBytes = newTotalRequestedBytes == null ? _totalRequestedBytes : newTotalRequestedBytes;
        clone._state = newState == null ? _state : newState;
    }
}
