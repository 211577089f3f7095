/*
 * Plain update-settings holder of public strings, two string lists and UpdateOtherBean entries.
 * Unlike its siblings it is not Serializable. Version codes are text, so compare them after
 * parsing, because as strings "10" sorts before "9".
 */
package com.selrivia.coral.bean;

import java.util.List;

public class UpdateBean{

    public String lastVersionName;
    public String lastVersionCode;
    public String baseUrl;
    public String baseShortUrl;
    public List<String> desc;
    public String updateXiaoMI;
    public String updateOppo;
    public String updateVivo;
    public String updateHuawei;
    public String updateTypeTest;
    public String lastVersionLink;
    public List<UpdateOtherBean> updateOtherList;
    public List<String> offShareList;
    public String forceTencent;
    public String canUserVersionCode;
    public String licenceInfo;
    public String setShowRtc;
    public String updateType;
    public String updateOtherType;
}
