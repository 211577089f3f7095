/*
 * One submitted complaint for the history list; every field, the type and status codes included,
 * is a string.
 */
package com.selrivia.coral.complaint;

import java.io.Serializable;

public class ReportHistoryBean implements Serializable{
    public String id;
    public String type;
    public String content;
    public String contact;
    public String url;
    public String create_time;
    public String status;
}
