package com.galdalor.common;

import java.util.List;

/**
 * One page of a day's classes from stu/course/dayChapters. Status "1" not started, "2" live, "3" ended;
 * type "1" live room, "4" simulated live; times are Unix seconds.
 */
public class DateClassList {

    public List<ListDTO> list;

    public static class ListDTO {
        public String name;
        public String status;
        public String type;
        public String play_style;
        public String ds_id;
        public String room_id;
        public long start_time;
        public long end_time;
    }
}
