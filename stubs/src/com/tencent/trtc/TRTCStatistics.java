// Stand-in for TRTC's statistics type (not served): no statistics are gathered.
package com.tencent.trtc;

public class TRTCStatistics {
}
