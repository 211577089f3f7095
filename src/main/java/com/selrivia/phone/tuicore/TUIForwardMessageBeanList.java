package com.selrivia.phone.tuicore;

import java.io.Serializable;
import java.util.List;

/**
 * The messages handed to the forward picker.
 */
public class TUIForwardMessageBeanList implements Serializable {

    public List<TUIForwardMessageBean> mForwardSelectMsgInfos;
}
