/*
 * Holds byte counts for one download: a total fixed at construction, and downloaded, validated and
 * extracted counts that start at zero. Only the downloaded count has a setter, while override
 * writes all four into another instance. equals and hashCode use all four values, so two progress
 * snapshots with equal counts are equal.
 */
package com.apple.fashion.library.operation;

public class DownloadProgress
{
	private long _totalBytes = 0;
	private long _bytesDownloaded = 0;
	private long _bytesValidated = 0;
	private long _bytesExtracted  = 0;
	
	public DownloadProgress(long totalBytes)
	{
		_totalBytes =  totalBytes;
	}
	
	protected void setBytesDownloaded(long value)
	{
		_bytesDownloaded = value;
	}

	public long getTotalBytes() { return _totalBytes; }
	public long getBytesDownloaded() { return _bytesDownloaded; }
	public long getBytesValidated() { return _bytesValidated; }
	public long getBytesExtracted() { return _bytesExtracted; }
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR-ing its high 32 bits with its low 32, then mixed
		// in with the usual multiply-by-31 chain over the same four fields that equals compares.
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes)
			return false;
		return true;
	}

	/**
	 * Writes into the given progress, using each non-null argument and falling back to this
	 * object's own value; for example, override(p, null, 500L, null, null) sets p's downloaded
	 * count to 500 and copies the other three counts from this object.
	 */
	protected void override(DownloadProgress progress, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
	{
		progress._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
		progress._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
		progress._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
		progress._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
    }
}
