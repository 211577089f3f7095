/*
 * Serializable holder pairing a description with a type code, plus a selection flag that starts
 * unchecked.
 */
package com.selrivia.coral.complaint;

import java.io.Serializable;

public class ReportTypeBean implements Serializable {

    public String desc; //描述
    public String type;
    public boolean itemChecked;

    public ReportTypeBean(String desc, String type) {
        this.itemChecked = false;
        this.desc = desc;
        this.type = type;
    }
}
