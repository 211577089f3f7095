// Stand-in for Fetch 2 (not served by Maven Central): a callback with a result.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
