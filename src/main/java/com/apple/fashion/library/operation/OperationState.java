package com.apple.fashion.library.operation;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum OperationState
{
    /**
     * Initial state
     */
    INITIALIZED,
    /**
     * User directive to pause an operation
     */
    PAUSED,

    /**
     * Active/running
     */
    ACTIVE,

    /**
     * Finished state
     */
    COMPLETED,

    /**
     * Error/failure state
     */
    FAILED,

    /**
     * User directive to stop/cancel an operation
     */
    CANCELLED,

    /**
     * Waiting for a dependency to resolve before executing
     */
    SUSPENDED
}
