/*
 * Plain Serializable holder of three public strings, each null until assigned.
 */
package com.selrivia.coral.bean;

import java.io.Serializable;

public class OrgInfo implements Serializable {

    public String org_id;
    public String org_name;
    public String wxUrl;
}
