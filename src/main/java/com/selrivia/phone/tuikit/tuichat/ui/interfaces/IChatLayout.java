package com.selrivia.phone.tuikit.tuichat.ui.interfaces;

/**
 * The chat screen's layout, as the input panels hold it.
 */
public interface IChatLayout {
}
