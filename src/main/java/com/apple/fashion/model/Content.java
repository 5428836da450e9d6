/*
 * Content that owns operations and persists, with a local storage id and download size.
 */
package com.apple.fashion.model;

import com.apple.fashion.library.operation.OperationOwner;
import com.apple.fashion.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
    String getLocalStorageId();

    long getDownloadSize();
}
