package com.teltario.supernotepro.remote;

/**
 * A failed call to the storage service. The code tells the caller what failed: the small codes
 * below, or the HTTP status the service answered with.
 */
public final class RemoteException extends Exception {
    /** The service could not be reached or the transfer broke off. */
    public static final int IO_ERROR = 1;
    /** No service address is set. */
    public static final int NO_SERVER = 2;
    /** The sync command was cancelled while the call was pending. */
    public static final int CANCELLED = 3;
    /** An answer that is not the expected XML. */
    public static final int BAD_ANSWER = 4;
    /** A download or upload that did not complete. */
    public static final int TRANSFER_FAILED = 8;
    /** The service refused the sign-in or the session; a new sign-in is needed. */
    public static final int NOT_AUTHORIZED = 10;

    private final int code;

    public RemoteException(int code) {
        super("remote error " + code);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
