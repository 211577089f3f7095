package com.selrivia.phone.tuicore.component.interfaces;

/**
 * A kit layout; the layouts that extend it add what they show.
 */
public interface ILayout {
}
