// Stand-in for Fetch 2 (not served by Maven Central): why a request was not enqueued.
package com.tonyodev.fetch2;

public enum Error {
    /** The request's download is already queued, running or complete. */
    REQUEST_ALREADY_EXIST
}
