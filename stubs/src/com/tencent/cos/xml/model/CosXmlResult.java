// Stand-in for the Tencent COS XML SDK's result base.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    /** URL of the object the call worked on. */
    public String accessUrl;
}
