package com.selrivia.phone.tuikit.tuichat.bean;

/**
 * The offline push payload, sent as JSON in the push's ext.
 */
public class OfflineMessageContainerBean {
    public OfflineMessageBean entity;
}
