package com.apple.fashion.distribution;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

/**
 * Thrown when distribution data cannot be parsed. Logs itself under the DISTRIBUTION category.
 *
 */
public class DistributionParserException extends Exception {

    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 3086534210562855238L;

    public DistributionParserException(String message) {
        super(message);

        // Logged at construction, so an instance is logged even if it is never thrown.
        DpsLog.e(DpsLogCategory.DISTRIBUTION, message);
    }

    public DistributionParserException(Throwable throwable) {
        super(throwable);

        DpsLog.e(DpsLogCategory.DISTRIBUTION, throwable);
    }
}
