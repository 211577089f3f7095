// Stand-in for the Tencent COS XML SDK's transfer settings (the app sets only the part size, which a one-PUT upload does not use).
package com.tencent.cos.xml.transfer;

public class TransferConfig {
    public static class Builder {
        /** Part size of large uploads; the stand-in uploads each file in one PUT, so it is not used. */
        public Builder setSliceSizeForUpload(long sliceSize) {
            return this;
        }

        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
