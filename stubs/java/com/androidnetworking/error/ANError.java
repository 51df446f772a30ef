// Stand-in for Fast Android Networking's com.androidnetworking.error.ANError, written from this
// project's callers. The message says what went wrong: the HTTP status and response body, the
// connection failure, or the parse failure.
package com.androidnetworking.error;

/**
 * Only a message and a cause are kept. The library's ANError has error-code, error-body and
 * error-detail getters, which this stub lacks, so callers get the status and body from
 * getMessage().
 */
public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
