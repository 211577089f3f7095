/*
 * Plain Gson data holder for one JSON response, with no logic of its own. The outer class holds a
 * single DirectSeedingDTO record, two lists of DsMenuDTO and DsFuncDTO rows, and a PullUrlDTO and
 * a BoxInfoDTO object. Gson fills fields by matching JSON keys to field names, which is why most
 * fields use underscore names. The one exception is autoMic, which is mapped through
 * @SerializedName. Every class implements Serializable, so the whole tree can be passed through
 * Java serialization. Nothing here validates, converts or cross-checks values; the ds_id fields of
 * the parts are never compared with each other.
 */
package com.selrivia.coral.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * There is no explicit constructor, so Gson uses the implicit no-argument one. Each of the five
 * fields stays null when its key is absent from the JSON or set to JSON null, so callers must
 * check for null before reading into any part.
 */
public class ErrorCourseBean implements Serializable {

    /**
     * Holds the single main record; Gson builds it from a JSON object, and a JSON array or string
     * under this key makes the parse fail instead.
     */
    private DirectSeedingDTO direct_seeding;
    /**
     * For a List field Gson builds an ArrayList in the order of the JSON array, so entries are not
     * sorted by DsMenuDTO.sort here; an empty JSON array gives an empty list, not null.
     */
    private List<DsMenuDTO> ds_menu;
    /**
     * Filled in JSON order like ds_menu; duplicate rows with the same id are kept as separate
     * entries.
     */
    private List<DsFuncDTO> ds_func;
    /**
     * The four stream addresses, grouped in one object; null when the response omits it.
     */
    private PullUrlDTO pull_url;
    /**
     * Kept apart from the URLs in direct_seeding and pull_url; the bean never decides which set a
     * caller should use.
     */
    private BoxInfoDTO box_info;

    /**
     * Getters return the stored reference itself, so a caller that edits the returned list or
     * nested object changes this bean too.
     */
    public DirectSeedingDTO getDirect_seeding() {
        return direct_seeding;
    }

    public void setDirect_seeding(DirectSeedingDTO direct_seeding) {
        this.direct_seeding = direct_seeding;
    }

    public List<DsMenuDTO> getDs_menu() {
        return ds_menu;
    }

    /**
     * Stores the given list without copying, so later changes by the caller show through
     * getDs_menu.
     */
    public void setDs_menu(List<DsMenuDTO> ds_menu) {
        this.ds_menu = ds_menu;
    }

    public List<DsFuncDTO> getDs_func() {
        return ds_func;
    }

    public void setDs_func(List<DsFuncDTO> ds_func) {
        this.ds_func = ds_func;
    }

    public PullUrlDTO getPull_url() {
        return pull_url;
    }

    public void setPull_url(PullUrlDTO pull_url) {
        this.pull_url = pull_url;
    }

    public BoxInfoDTO getBox_info() {
        return box_info;
    }

    public void setBox_info(BoxInfoDTO box_info) {
        this.box_info = box_info;
    }

    /**
     * Flat record of about eighty fields of three kinds. The int fields read 0 when the key is
     * missing, so 0 and absent look the same. The String fields read null when missing. The Object
     * fields take whatever JSON shape arrives.
     */
    public static class DirectSeedingDTO  implements Serializable {
        /**
         * A JSON number outside int range, or one with a fraction, makes Gson reject the whole
         * response, not just this field.
         */
        private int ds_id;
        private int cid;
        private int uid;
        private String name;
        private int dpt_id;
        private String dpt_id_chain;
        /**
         * Any JSON string is accepted; Gson also turns a bare JSON number or boolean into its text
         * when the target field is a String.
         */
        private String desc;//描述
        private String type;
        /**
         * Declared as Object, so Gson yields a map for a JSON object, a list for an array, a
         * Double for any number, a String, a Boolean or null. Callers must test with instanceof
         * before casting; a JSON 5 arrives as 5.0, not as an Integer.
         */
        private Object machines;
        private int fid;
        /**
         * status, direct_status, video_type and enabled are plain text flags; compare them with
         * equals, since == on strings read from JSON compares identity.
         */
        private String status;
        private String direct_status;
        private String video_type;
        private String enabled;
        /**
         * Any int is stored as is; the bean defines no allowed set of styles, so range checks
         * belong to the code that reads it.
         */
        private int style;

        /**
         * room_id and chatroom_id are kept as separate strings; nothing here requires them to
         * match or be present together.
         */
        private String room_id;
        private String chatroom_id;
        private Object interact_id;
        /**
         * like_num and view_num are ints: a counter larger than 2147483647 in the JSON fails the
         * parse rather than wrapping around.
         */
        private int like_num;
        private int view_num;

        /**
         * All time fields are kept as the received text and are never parsed here. Any ordering or
         * comparison needs explicit parsing by the caller, because the text format is whatever the
         * server sends.
         */
        private String start_time;
        /**
         * vodtaskid, file_id, playback and clip_status are untyped like machines; a JSON null
         * leaves them null, and a number arrives as a Double.
         */
        private Object vodtaskid;
        private Object file_id;
        private Object playback;
        private Object clip_status;

        /**
         * tags is one string, not a list; any splitting into separate tags happens outside this
         * class.
         */
        private String tags;
        private String real_start_time;
        private String real_end_time;
        private String end_time;
        private String date_time;
        private String create_time;

        /**
         * These int switches carry no meaning inside the bean; the 0 default when a key is absent
         * may read as a real value to callers.
         */
        private int comment_on_off;
        private int comment_no_check;
        private int point_id;
        private int is_podcast;
        private int play_style;
        /**
         * delay_id is untyped, unlike the int ids around it, so it may hold a string, a Double or
         * null depending on the response.
         */
        private Object delay_id;
        private int is_auto_clear_comment;
        private int create_staff_id;
        /**
         * ext takes any JSON shape; a nested object arrives as a map whose own numbers are
         * Doubles.
         */
        private Object ext;
        private String channel_postfix;
        private int vc_id;

        /**
         * t_userid, content and top_time are untyped like the other Object fields, so callers need
         * the same instanceof checks.
         */
        private Object t_userid;
        private Object content;
        private int ban;
        private int group_id;
        private int is_top;
        private Object top_time;

        /**
         * Gson matches keys case-sensitively, so without this annotation a JSON key spelled
         * AutoMic would not reach the field and it would stay 0. Renaming the Java field is
         * harmless as long as the annotation stays.
         */
        @SerializedName("AutoMic")
        private int autoMic;
        private int is_black_dpt;
        /**
         * encodeType has no annotation, so only a JSON key spelled exactly encodeType fills it.
         */
        private int encodeType;
        private String im_type;
        private String teacher_type;
        private String appid;

        /**
         * is_shanhu and is_customize_domain are int flags; domain_name is read independently of
         * them.
         */
        private int is_shanhu;
        private String pic_url;
        private int is_customize_domain;
        private String domain_name;
        /**
         * bind is untyped, while bind_ds_id beside it is an int that defaults to 0 when absent.
         */
        private Object bind;
        private int bind_ds_id;

        /**
         * rtcConfigId, like encodeType, relies on the JSON key matching this exact camel-case
         * spelling.
         */
        private int rtcConfigId;

        /**
         * These six short-named strings are carried exactly as received; nothing in this class
         * reads, combines or transforms them.
         */
        private String tsi;
        private String tsk;
        private String wa;
        private String wk;
        private String rid;
        private String dsp;

        /**
         * bypass_appid and bypass_bizid are stored as text even if the JSON sends numbers, because
         * Gson turns numbers into text for String fields.
         */
        private String bypass_appid;
        private String bypass_bizid;

        /**
         * This group of strings, including the play and push addresses, is stored as received with
         * no format or emptiness checks.
         */
        private String rpck;
        private String play_url;
        private String push_url;
        private String ran;
        private String ltr;
        private String vtm;
        private String vth;
        private String channel_id;
        /**
         * break_point is untyped and is the last field; field order in this class does not affect
         * Gson matching.
         */
        private Object break_point;

        /**
         * Every accessor below passes a field through unchanged: setters accept any value,
         * including null for object types, and getters return the stored reference.
         */
        public int getDs_id() {
            return ds_id;
        }

        public void setDs_id(int ds_id) {
            this.ds_id = ds_id;
        }

        public int getCid() {
            return cid;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getDpt_id() {
            return dpt_id;
        }

        public void setDpt_id(int dpt_id) {
            this.dpt_id = dpt_id;
        }

        public String getDpt_id_chain() {
            return dpt_id_chain;
        }

        public void setDpt_id_chain(String dpt_id_chain) {
            this.dpt_id_chain = dpt_id_chain;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Object getMachines() {
            return machines;
        }

        public void setMachines(Object machines) {
            this.machines = machines;
        }

        public int getFid() {
            return fid;
        }

        public void setFid(int fid) {
            this.fid = fid;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getDirect_status() {
            return direct_status;
        }

        public void setDirect_status(String direct_status) {
            this.direct_status = direct_status;
        }

        public String getVideo_type() {
            return video_type;
        }

        public void setVideo_type(String video_type) {
            this.video_type = video_type;
        }

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public String getRoom_id() {
            return room_id;
        }

        public void setRoom_id(String room_id) {
            this.room_id = room_id;
        }

        public String getChatroom_id() {
            return chatroom_id;
        }

        public void setChatroom_id(String chatroom_id) {
            this.chatroom_id = chatroom_id;
        }

        public Object getInteract_id() {
            return interact_id;
        }

        public void setInteract_id(Object interact_id) {
            this.interact_id = interact_id;
        }

        public int getLike_num() {
            return like_num;
        }

        public void setLike_num(int like_num) {
            this.like_num = like_num;
        }

        public int getView_num() {
            return view_num;
        }

        public void setView_num(int view_num) {
            this.view_num = view_num;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public Object getVodtaskid() {
            return vodtaskid;
        }

        public void setVodtaskid(Object vodtaskid) {
            this.vodtaskid = vodtaskid;
        }

        public Object getFile_id() {
            return file_id;
        }

        public void setFile_id(Object file_id) {
            this.file_id = file_id;
        }

        public Object getPlayback() {
            return playback;
        }

        public void setPlayback(Object playback) {
            this.playback = playback;
        }

        public Object getClip_status() {
            return clip_status;
        }

        public void setClip_status(Object clip_status) {
            this.clip_status = clip_status;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getReal_start_time() {
            return real_start_time;
        }

        public void setReal_start_time(String real_start_time) {
            this.real_start_time = real_start_time;
        }

        public String getReal_end_time() {
            return real_end_time;
        }

        public void setReal_end_time(String real_end_time) {
            this.real_end_time = real_end_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public void setEnd_time(String end_time) {
            this.end_time = end_time;
        }

        public String getDate_time() {
            return date_time;
        }

        public void setDate_time(String date_time) {
            this.date_time = date_time;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public int getComment_on_off() {
            return comment_on_off;
        }

        public void setComment_on_off(int comment_on_off) {
            this.comment_on_off = comment_on_off;
        }

        public int getComment_no_check() {
            return comment_no_check;
        }

        public void setComment_no_check(int comment_no_check) {
            this.comment_no_check = comment_no_check;
        }

        public int getPoint_id() {
            return point_id;
        }

        public void setPoint_id(int point_id) {
            this.point_id = point_id;
        }

        public int getIs_podcast() {
            return is_podcast;
        }

        public void setIs_podcast(int is_podcast) {
            this.is_podcast = is_podcast;
        }

        public int getPlay_style() {
            return play_style;
        }

        public void setPlay_style(int play_style) {
            this.play_style = play_style;
        }

        public Object getDelay_id() {
            return delay_id;
        }

        public void setDelay_id(Object delay_id) {
            this.delay_id = delay_id;
        }

        public int getIs_auto_clear_comment() {
            return is_auto_clear_comment;
        }

        public void setIs_auto_clear_comment(int is_auto_clear_comment) {
            this.is_auto_clear_comment = is_auto_clear_comment;
        }

        public int getCreate_staff_id() {
            return create_staff_id;
        }

        public void setCreate_staff_id(int create_staff_id) {
            this.create_staff_id = create_staff_id;
        }

        public Object getExt() {
            return ext;
        }

        public void setExt(Object ext) {
            this.ext = ext;
        }

        public String getChannel_postfix() {
            return channel_postfix;
        }

        public void setChannel_postfix(String channel_postfix) {
            this.channel_postfix = channel_postfix;
        }

        public int getVc_id() {
            return vc_id;
        }

        public void setVc_id(int vc_id) {
            this.vc_id = vc_id;
        }

        public Object getT_userid() {
            return t_userid;
        }

        public void setT_userid(Object t_userid) {
            this.t_userid = t_userid;
        }

        public Object getContent() {
            return content;
        }

        public void setContent(Object content) {
            this.content = content;
        }

        public int getBan() {
            return ban;
        }

        public void setBan(int ban) {
            this.ban = ban;
        }

        public int getGroup_id() {
            return group_id;
        }

        public void setGroup_id(int group_id) {
            this.group_id = group_id;
        }

        public int getIs_top() {
            return is_top;
        }

        public void setIs_top(int is_top) {
            this.is_top = is_top;
        }

        public Object getTop_time() {
            return top_time;
        }

        public void setTop_time(Object top_time) {
            this.top_time = top_time;
        }

        public int getAutoMic() {
            return autoMic;
        }

        public void setAutoMic(int autoMic) {
            this.autoMic = autoMic;
        }

        public int getIs_black_dpt() {
            return is_black_dpt;
        }

        public void setIs_black_dpt(int is_black_dpt) {
            this.is_black_dpt = is_black_dpt;
        }

        public int getEncodeType() {
            return encodeType;
        }

        public void setEncodeType(int encodeType) {
            this.encodeType = encodeType;
        }

        public String getIm_type() {
            return im_type;
        }

        public void setIm_type(String im_type) {
            this.im_type = im_type;
        }

        public String getTeacher_type() {
            return teacher_type;
        }

        public void setTeacher_type(String teacher_type) {
            this.teacher_type = teacher_type;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public int getIs_shanhu() {
            return is_shanhu;
        }

        public void setIs_shanhu(int is_shanhu) {
            this.is_shanhu = is_shanhu;
        }

        public String getPic_url() {
            return pic_url;
        }

        public void setPic_url(String pic_url) {
            this.pic_url = pic_url;
        }

        public int getIs_customize_domain() {
            return is_customize_domain;
        }

        public void setIs_customize_domain(int is_customize_domain) {
            this.is_customize_domain = is_customize_domain;
        }

        public String getDomain_name() {
            return domain_name;
        }

        public void setDomain_name(String domain_name) {
            this.domain_name = domain_name;
        }

        public Object getBind() {
            return bind;
        }

        public void setBind(Object bind) {
            this.bind = bind;
        }

        public int getBind_ds_id() {
            return bind_ds_id;
        }

        public void setBind_ds_id(int bind_ds_id) {
            this.bind_ds_id = bind_ds_id;
        }

        public int getRtcConfigId() {
            return rtcConfigId;
        }

        public void setRtcConfigId(int rtcConfigId) {
            this.rtcConfigId = rtcConfigId;
        }

        public String getTsi() {
            return tsi;
        }

        public void setTsi(String tsi) {
            this.tsi = tsi;
        }

        public String getTsk() {
            return tsk;
        }

        public void setTsk(String tsk) {
            this.tsk = tsk;
        }

        public String getWa() {
            return wa;
        }

        public void setWa(String wa) {
            this.wa = wa;
        }

        public String getWk() {
            return wk;
        }

        public void setWk(String wk) {
            this.wk = wk;
        }

        public String getRid() {
            return rid;
        }

        public void setRid(String rid) {
            this.rid = rid;
        }

        public String getDsp() {
            return dsp;
        }

        public void setDsp(String dsp) {
            this.dsp = dsp;
        }

        public String getBypass_appid() {
            return bypass_appid;
        }

        public void setBypass_appid(String bypass_appid) {
            this.bypass_appid = bypass_appid;
        }

        public String getBypass_bizid() {
            return bypass_bizid;
        }

        public void setBypass_bizid(String bypass_bizid) {
            this.bypass_bizid = bypass_bizid;
        }

        public String getRpck() {
            return rpck;
        }

        public void setRpck(String rpck) {
            this.rpck = rpck;
        }

        public String getPlay_url() {
            return play_url;
        }

        public void setPlay_url(String play_url) {
            this.play_url = play_url;
        }

        public String getPush_url() {
            return push_url;
        }

        public void setPush_url(String push_url) {
            this.push_url = push_url;
        }

        public String getRan() {
            return ran;
        }

        public void setRan(String ran) {
            this.ran = ran;
        }

        public String getLtr() {
            return ltr;
        }

        public void setLtr(String ltr) {
            this.ltr = ltr;
        }

        public String getVtm() {
            return vtm;
        }

        public void setVtm(String vtm) {
            this.vtm = vtm;
        }

        public String getVth() {
            return vth;
        }

        public void setVth(String vth) {
            this.vth = vth;
        }

        public String getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(String channel_id) {
            this.channel_id = channel_id;
        }

        public Object getBreak_point() {
            return break_point;
        }

        public void setBreak_point(Object break_point) {
            this.break_point = break_point;
        }
    }

    /**
     * One row of ds_menu. It repeats ds_id and cid from the main record, but the bean never checks
     * that they match. Gson fills each row independently.
     */
    public static class DsMenuDTO  implements Serializable {
        private int mid;
        private int ds_id;
        private int cid;
        private String name;
        private String enabled;
        /**
         * config is untyped while content is a String: a JSON object under content would fail the
         * parse, but under config it arrives as a map.
         */
        private Object config;
        private String content;
        /**
         * sort is only a stored number; the list holding these rows keeps JSON order unless a
         * caller sorts by it.
         */
        private int sort;

        public int getMid() {
            return mid;
        }

        public void setMid(int mid) {
            this.mid = mid;
        }

        public int getDs_id() {
            return ds_id;
        }

        public void setDs_id(int ds_id) {
            this.ds_id = ds_id;
        }

        public int getCid() {
            return cid;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public Object getConfig() {
            return config;
        }

        public void setConfig(Object config) {
            this.config = config;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }
    }

    /**
     * One row of ds_func, each carrying its own id and the ds_id it belongs to. Duplicates and
     * mismatched ds_id values are kept as received.
     */
    public static class DsFuncDTO  implements Serializable {
        private int id;
        private int t_id;
        private int ds_id;
        /**
         * module and enabled are free text; the set of accepted values is not defined here.
         */
        private String module;
        private String enabled;
        private String create_time;
        /**
         * business_id reads 0 when absent, the same as every other int here.
         */
        private int business_id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getT_id() {
            return t_id;
        }

        public void setT_id(int t_id) {
            this.t_id = t_id;
        }

        public int getDs_id() {
            return ds_id;
        }

        public void setDs_id(int ds_id) {
            this.ds_id = ds_id;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getEnabled() {
            return enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public int getBusiness_id() {
            return business_id;
        }

        public void setBusiness_id(int business_id) {
            this.business_id = business_id;
        }
    }

    /**
     * Four stream addresses in one object; any of them may be null on its own, and the bean does
     * not choose between formats.
     */
    public static class PullUrlDTO  implements Serializable {
        private String flv_url;
        private String m3u8_url;
        private String mp4_url;
        private String play_url_web_rtc;

        public String getFlv_url() {
            return flv_url;
        }

        public void setFlv_url(String flv_url) {
            this.flv_url = flv_url;
        }

        public String getM3u8_url() {
            return m3u8_url;
        }

        public void setM3u8_url(String m3u8_url) {
            this.m3u8_url = m3u8_url;
        }

        public String getMp4_url() {
            return mp4_url;
        }

        public void setMp4_url(String mp4_url) {
            this.mp4_url = mp4_url;
        }

        public String getPlay_url_web_rtc() {
            return play_url_web_rtc;
        }

        public void setPlay_url_web_rtc(String play_url_web_rtc) {
            this.play_url_web_rtc = play_url_web_rtc;
        }
    }

    /**
     * Push and pull addresses plus a channel id and play type, all strings. channel_id also
     * appears in DirectSeedingDTO, but the two are never compared.
     */
    public static class BoxInfoDTO  implements Serializable {
        private String push_stream_url;
        private String channel_id;
        private String pull_stream_url;
        private String play_type;

        public String getPush_stream_url() {
            return push_stream_url;
        }

        public void setPush_stream_url(String push_stream_url) {
            this.push_stream_url = push_stream_url;
        }

        public String getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(String channel_id) {
            this.channel_id = channel_id;
        }

        public String getPull_stream_url() {
            return pull_stream_url;
        }

        public void setPull_stream_url(String pull_stream_url) {
            this.pull_stream_url = pull_stream_url;
        }

        public String getPlay_type() {
            return play_type;
        }

        public void setPlay_type(String play_type) {
            this.play_type = play_type;
        }
    }
}
