// Stand-in for the Tencent IM SDK's user profile; a field left null is one not set.
package com.tencent.imsdk.v2;

public class V2TIMUserFullInfo {
    String userID;
    String nickName;
    String faceUrl;
    String selfSignature;
    Integer gender;
    Long birthday;
    Integer allowType;

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public String getFaceUrl() {
        return faceUrl == null ? "" : faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getSelfSignature() {
        return selfSignature == null ? "" : selfSignature;
    }

    public void setSelfSignature(String selfSignature) {
        this.selfSignature = selfSignature;
    }

    /** 0 unknown, 1 male, 2 female. */
    public int getGender() {
        return gender == null ? 0 : gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /** yyyyMMdd as a number, 0 when not set. */
    public long getBirthday() {
        return birthday == null ? 0 : birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    /** Friend requests: 0 allow any, 1 need confirm (a new profile's rule), 2 deny any. */
    public int getAllowType() {
        return allowType == null ? 1 : allowType;
    }

    public void setAllowType(int allowType) {
        this.allowType = allowType;
    }

    /** Sets on target each field that this profile sets. */
    void copySetFields(V2TIMUserFullInfo target) {
        if (nickName != null) target.nickName = nickName;
        if (faceUrl != null) target.faceUrl = faceUrl;
        if (selfSignature != null) target.selfSignature = selfSignature;
        if (gender != null) target.gender = gender;
        if (birthday != null) target.birthday = birthday;
        if (allowType != null) target.allowType = allowType;
    }
}
