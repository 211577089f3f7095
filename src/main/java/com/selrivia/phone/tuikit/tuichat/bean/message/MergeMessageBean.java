package com.selrivia.phone.tuikit.tuichat.bean.message;

/**
 * A chat record: several messages forwarded as one.
 */
public class MergeMessageBean extends TUIMessageBean {
}
