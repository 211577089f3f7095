/*
 * Wraps a single OfflineMessageBean in a public field named entity.
 */
package com.selrivia.phone.tuikit.tuichat.bean;

public class OfflineMessageContainerBean {
    public OfflineMessageBean entity;
}
