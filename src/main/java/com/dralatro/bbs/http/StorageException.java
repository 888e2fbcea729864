package com.dralatro.bbs.http;

/**
 * Local storage is missing, full or cannot be written. Loaders report it as LOCALSTORAGE_ERROR.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }
}
