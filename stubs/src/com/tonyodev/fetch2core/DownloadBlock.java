// Stand-in for Fetch 2 (not served by Maven Central): one part of a download; this stand-in downloads in one part.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
