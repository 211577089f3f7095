/*
 * Process-wide history of group-sent messages stored as one JSON string in the "groupsend"
 * SharedPreferences file. getInstance loads it once, and every mutator then rewrites the whole
 * object through setGroupSendBean(this).
 */
package com.selrivia.coral.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.GsonUtils;
import com.selrivia.coral.StudyApplication;
import com.selrivia.phone.tuikit.tuichat.bean.message.ImageMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.SoundMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TextMessageBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupSendBean implements Serializable{

    private static GroupSendBean sGroupSendBean;

    /**
     * The list is public and mutable; changes made to it directly are not saved until a mutator or
     * setGroupSendBean runs.
     */
    public List<SendHis> mSendHisList = new ArrayList<>();

    private static final String PER_GROUP_SEND = "per_group_send";//历史群发消息

    private GroupSendBean(){}

    public static synchronized GroupSendBean getInstance(){
        if (sGroupSendBean == null){
            SharedPreferences sharedPreferences = StudyApplication.instance().getSharedPreferences("groupsend", Context.MODE_PRIVATE);
            String string = sharedPreferences.getString(PER_GROUP_SEND, "");
            // With nothing stored, the "" default makes Gson return null, so the check below
            // creates an empty instance instead.
            sGroupSendBean = GsonUtils.fromJson(string, GroupSendBean.class);
            if (sGroupSendBean == null){
                sGroupSendBean = new GroupSendBean();
            }
        }
        return sGroupSendBean;
    }

    public void setGroupSendBean(GroupSendBean loginEntity){
        SharedPreferences sharedPreferences = StudyApplication.instance().getSharedPreferences("groupsend", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(PER_GROUP_SEND, GsonUtils.toJson(loginEntity));
        // commit writes synchronously on the calling thread, so every mutator blocks on disk I/O.
        edit.commit();
    }

    /**
     * Removes only the first entry whose message user id equals id, then saves even if nothing
     * matched. Example: for entries [text from a, image from b], removing b matches at index 1
     * through case 2. The message field named by type must be non-null, and types other than 1, 2
     * or 3 keep the default user id.
     */
    public void removeGroupSendBean(String id){
        for(int i = 0; i < mSendHisList.size(); i++){
            SendHis sendHis = mSendHisList.get(i);
            String userId = "";
            switch (sendHis.type){
                case 1:
                    userId = sendHis.textMessage.getUserId();
                    break;
                case 2:
                    userId = sendHis.imageMessage.getUserId();
                    break;
                case 3:
                    userId = sendHis.soundMessage.getUserId();
                    break;
            }
            if (id.equals(userId)){
                mSendHisList.remove(i);
                // Stopping right after removing by index avoids skipping the element that shifts
                // into slot i.
                break;
            }
        }
        setGroupSendBean(this);
    }

    public void addGroupSendBean(SendHis sendHis){
        mSendHisList.add(sendHis);
        setGroupSendBean(this);
    }

    public void setGroupSendBeanList(List<SendHis> sendHisList){
        // Keeps the caller's list object itself, so later edits by the caller also change this
        // history.
        mSendHisList = sendHisList;
        setGroupSendBean(this);
    }

    public void cleanGroupSendBean(){
        mSendHisList.clear();
        setGroupSendBean(this);
    }

    /**
     * type picks the message field that removeGroupSendBean reads: 1 text, 2 image, 3 sound.
     * imageMessages is never consulted there, and sendTime stays 0 unless set.
     */
    public static class SendHis implements Serializable{
        public int type;
        public long sendTime = 0;
        public ArrayList<GroupMemberInfo> mMembers;
        public TextMessageBean textMessage;
        public SoundMessageBean soundMessage;
        public ImageMessageBean imageMessage;
        public List<ImageMessageBean> imageMessages;
    }


}
