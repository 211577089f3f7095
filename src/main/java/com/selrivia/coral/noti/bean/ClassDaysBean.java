/*
 * Holds a list of integers in a public field for direct access.
 */
package com.selrivia.coral.noti.bean;

import java.util.List;

public class ClassDaysBean {

    public List<Integer> list;

}
