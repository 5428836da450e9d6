package com.apple.fashion.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Load priority made of a LoadReason and a tiebreaker. Priorities are ordered by reason first and,
 * for equal reasons, by the order in which they were generated.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {
	
	/**
	 * This counter is shared by every generator, so tiebreakers are unique and increasing across
	 * all reasons. The first value handed out is 1.
	 */
	private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0l);
	
	private final LoadReason _reason;
	private final Long _tiebreaker;
	
	/**
	 * Does what it sounds like. null priorities are not allowed.
	 */
	@Override
	public int compareTo(PreviewLoadPriority other) {
		if (other == null) {
			throw new IllegalArgumentException("Cannot compare to null.");
		}
		
		// A lower reason ordinal sorts first. Within a reason, an earlier-generated priority sorts
		// first.
		int result = _reason.compareTo(other._reason);
		if (result == 0) {
			result = _tiebreaker.compareTo(other._tiebreaker);
		}
		return result;
	}
	
	@Override
	public String toString() {
		return _reason.toString() + ", " + _tiebreaker.toString();
	}
	
	// Package-private constructor

	PreviewLoadPriority(LoadReason reason, Long tieBreaker) {
		_reason = reason;
		_tiebreaker = tieBreaker;
	}
	
	private static Long getLowestPriorityTiebreaker() {
		return _lowestPriorityTieBreaker.incrementAndGet();
	}
	
	public static class PreviewLoadPriorityGenerator {
		
		private final LoadReason _reason;
		
		public PreviewLoadPriorityGenerator(LoadReason reason) {
			_reason = reason;
		}
		
		public synchronized PreviewLoadPriority getNext() {
			return new PreviewLoadPriority(_reason, PreviewLoadPriority.getLowestPriorityTiebreaker());
		}
	}
	
	/**
	 * Define the reasons to perform the load in ordinal order.
	 */
	public static enum LoadReason {
		
		/**
		 * The declaration order is the priority order. Reordering these constants changes
		 * compareTo.
		 */
		IN_VIEW,
		MEMORY_PRE_CACHE,
		DISK_PRE_CACHE
	}
}
