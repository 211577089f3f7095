/*
 * Plain Serializable record of eight public strings; the dates are unparsed text.
 */
package com.selrivia.coral.bean;

import java.io.Serializable;

public class SystemNoticeBean implements Serializable {

    public String id;
    public String title;
    public String content;
    public String startDate;
    public String endDate;
    public String flag;
    public String type;
    public String create_time;
}
