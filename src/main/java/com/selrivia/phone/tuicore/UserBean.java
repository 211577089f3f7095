/*
 * Keeps the signed-in user's profile as one shared instance that is mirrored to storage as JSON.
 * getInstance loads it once from the "userbean" SharedPreferences file. Each setter, cleanUserInfo
 * and setJsonObject update fields and then call setUserBean, which writes the whole object to
 * storage. Direct writes to the public fields reach storage only when one of those methods runs
 * afterwards.
 */
package com.selrivia.phone.tuicore;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

public class UserBean implements Serializable {

    public String is_bind;
    public String openid;
    //机构id
    public String org_id;
    public String yxToken;
    public boolean isShowRtc;
    public String account;

    public String fansId;

    //imAccount
    public String imAccount;
    //头像
    public String icon;
    //微信关注地址
    public String wxUrl="";
    //姓名
    public String nick_name;
    public String stu_note;

    //token
    public String token;

    public String sign;

    public boolean isUpdate;

    public String flag;

    public String userSig;

    public void setOrgId(String org_id) {
        this.org_id = org_id;
        setUserBean(this);
    }

    /**
     * Private so callers go through getInstance; Gson can still create instances when it parses
     * stored JSON.
     */
    private UserBean(){

    }

    public void setShowRtc(boolean showRtc) {
        isShowRtc = showRtc;
        setUserBean(this);
    }

    public void setYxToken(String token){
        this.yxToken=token;
        setUserBean(this);
    }
    public void setIsBind(String token){
        this.is_bind=token;
        setUserBean(this);
    }
    public void setIsUpdate(boolean token){
        this.isUpdate=token;
        setUserBean(this);
    }
    public void setUserSig(String userSig){
        this.userSig=userSig;
        setUserBean(this);
    }

    public void setWxUrl(String wxUrl){
        this.wxUrl=wxUrl;
        setUserBean(this);
    }

    public void setIcon(String icon){
        this.icon=icon;
        setUserBean(this);
    }

    public void setFlag(String flag){
        this.flag=flag;
        setUserBean(this);
    }

    private static UserBean sUserBean;
    /*** 获取单例 */
    public synchronized static UserBean getInstance() {
        if (sUserBean == null) {
            SharedPreferences sp = TUIConfig.getAppContext().getSharedPreferences(USERBEAN, Context.MODE_PRIVATE);
            String userbean = sp.getString(PER_USER_BEAN, "");
            Gson gson = new Gson();
            sUserBean = gson.fromJson(userbean, UserBean.class);
            // If nothing is stored, or the JSON parses to null, this falls back to an empty
            // instance whose fields are null except wxUrl.
            if (sUserBean == null) {
                sUserBean = new UserBean();
            }
        }
        return sUserBean;
    }

    /**
     * Serializes the bean argument, not this. It writes the JSON both to the SharedPreferences
     * file and to SPUtils under "userBean", then passes org_id to UserOrgId.setUserInfo. commit
     * writes synchronously, so the data is saved before the call returns.
     */
    public void setUserBean(UserBean bean) {
        SharedPreferences.Editor editor = TUIConfig.getAppContext().getSharedPreferences(USERBEAN, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String userbean = gson.toJson(bean);
        editor.putString(PER_USER_BEAN, userbean);
        editor.commit();
        SPUtils.getInstance().put("userBean",userbean);
        UserOrgId.setUserInfo(TUIConfig.getAppContext(),bean.org_id);
    }


    /**
     * Blanks the identity and profile strings and persists them. is_bind, flag, userSig, openid
     * and the boolean fields keep their values.
     */
    public void cleanUserInfo(){
        org_id="";
        fansId="";
        yxToken="";
        account="";
        imAccount="";
        //头像
        icon="";
        //名字
        nick_name="";
        stu_note="";
        //token
        token="";

        sign="";
        wxUrl="";

        setUserBean(this);
    }

    /**
     * optString returns an empty string for a missing key, so an absent key blanks the field
     * instead of keeping its old value. Fields not read here, such as userSig and isShowRtc, stay
     * unchanged.
     */
    public void setJsonObject(JSONObject jsonObject){
        org_id= jsonObject.optString("org_id");
        fansId= jsonObject.optString("fansId");
        token= jsonObject.optString("token");
        yxToken= jsonObject.optString("yxToken");
        account= jsonObject.optString("account");
        imAccount= jsonObject.optString("imAccount");
        icon= jsonObject.optString("icon");
        nick_name= jsonObject.optString("nick_name");
        stu_note= jsonObject.optString("stu_note");
        token= jsonObject.optString("token");
        sign= jsonObject.optString("sign");
        wxUrl= jsonObject.optString("wxUrl");
        flag=jsonObject.optString("flag");
        is_bind=jsonObject.optString("is_bind");
        setUserBean(this);
    }

    private static final String PER_USER_BEAN = "per_user_bean";
    public static final String USERBEAN = "userbean";

}
