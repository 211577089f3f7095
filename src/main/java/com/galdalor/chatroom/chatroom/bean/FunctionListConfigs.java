package com.galdalor.chatroom.chatroom.bean;

/**
 * A course or room function setting: module copyright_statement or running_horse, enabled "yes", params JSON text.
 */
public class FunctionListConfigs {
    public String module;
    public String enabled;
    public String params;
}
