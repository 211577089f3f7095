// Stand-in for LiteAV's V2TXLiveDef (not served): the fill mode the app sets.
package com.tencent.live2;

public class V2TXLiveDef {
    public enum V2TXLiveFillMode {
        V2TXLiveFillModeFit
    }
}
