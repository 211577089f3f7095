// Stand-in for the Tencent IM SDK's offline push info; this stand-in pushes nothing.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
}
