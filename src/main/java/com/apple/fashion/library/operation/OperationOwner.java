package com.apple.fashion.library.operation;

/**
 * An operation reports to its owner when it starts and again when it finishes.
 */
public interface OperationOwner
{
    /**
     * Called when an operation first started execution.
     * @param operation the operation
     */
    void registerOperation(Operation<?> operation);

    /**
     * Called when an operation has completed execution.
     */
    void operationComplete(Operation<?> operation);
}
