/*
 * One progress step: status code, creation time and result text.
 */
package com.selrivia.coral.complaint;

import java.io.Serializable;

public class ReportProgressBean implements Serializable {
    public String status;
    public String create_time;
    public String result;
}
