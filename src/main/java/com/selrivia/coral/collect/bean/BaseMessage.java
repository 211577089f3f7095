/*
 * Base chat message model. A multi-type list adapter reads it through getItemType, and toMessage
 * builds it from a JSON object by picking a concrete message class from the numeric type field and
 * letting Gson fill in the fields.
 */
package com.selrivia.coral.collect.bean;

import com.blankj.utilcode.util.GsonUtils;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseMessage implements MultiItemEntity, Serializable {


    private String id;
    /**
     * 类型
     */
    private int type;
    /**
     * 发送者用户名
     */
    private String name;
    /**
     * 时间
     */
    private String time;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 用户头像地址
     */
    private String headerUrl;
    /**
     * 每条发送消息的唯一标识
     */
    private String msgID;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getUserId() {
        return userId;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    /**
     * Returns the raw type, so the adapter's view type is the same code that toMessage switches on
     * (1 for text through 6 for multiple).
     */
    @Override
    public int getItemType() {
        return type;
    }

    /**
     * optInt gives 0 when type is absent or not numeric, and any value outside 1 to 6 falls
     * through to null, so callers must handle a null result. For example, {"type":3,...} is turned
     * back into a string and parsed as an ImageMessage.
     */
    public static BaseMessage toMessage(JSONObject obj) {
        if (obj.optInt("type") == 1) {
            return GsonUtils.fromJson(obj.toString(), TextMessage.class);
        } else if (obj.optInt("type") == 2) {
            return GsonUtils.fromJson(obj.toString(), FileMessage.class);
        } else if (obj.optInt("type") == 3) {
            return GsonUtils.fromJson(obj.toString(), ImageMessage.class);
        } else if (obj.optInt("type") == 4) {
            return GsonUtils.fromJson(obj.toString(), VideoMessage.class);
        } else if (obj.optInt("type") == 5) {
            return GsonUtils.fromJson(obj.toString(), AudioMessage.class);
        } else if (obj.optInt("type") == 6) {
            return GsonUtils.fromJson(obj.toString(), MultipleMessage.class);
        }
        return null;
    }
}
