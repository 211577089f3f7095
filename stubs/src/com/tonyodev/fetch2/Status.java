// Stand-in for Fetch 2 (not served by Maven Central): the states of a download.
package com.tonyodev.fetch2;

public enum Status {
    NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, DELETED
}
