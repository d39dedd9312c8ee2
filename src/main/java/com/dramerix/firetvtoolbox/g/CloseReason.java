package com.dramerix.firetvtoolbox.g;

/**
 * Why the shell stream of a connection ended.
 */
public enum CloseReason {
    /** The device ended the shell or dropped the connection. */
    REMOTE,
    /** close() was called here. */
    LOCAL
}
