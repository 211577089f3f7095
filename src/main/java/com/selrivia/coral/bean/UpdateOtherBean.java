/*
 * Plain holder of four public strings, one per UpdateBean.updateOtherList entry.
 */
package com.selrivia.coral.bean;

public class UpdateOtherBean {

    public String url;
    public String orgId;
    public String updateType;
    public String tip;
}
