package com.selrivia.phone.tuicore;

/**
 * The code every server answer carries.
 */
public class BaseData {
    public int code;
}
