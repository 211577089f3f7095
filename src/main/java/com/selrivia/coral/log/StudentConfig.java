/*
 * Gson target for the downloaded upload config: the field names match the JSON keys org_id,
 * student_id and log_upload, the latter holding cos_path and time_range with type and value. Both
 * getter pairs read the same two id fields.
 */
package com.selrivia.coral.log;

public class StudentConfig {
    private String org_id;
    private String student_id;
    private LogUploadConfig log_upload;

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getStudent_id() {
        return student_id;
    }

    public void setStudent_id(String student_id) {
        this.student_id = student_id;
    }

    public String getStudentId() {
        return student_id;
    }

    public String getOrgId() {
        return org_id;
    }

    public LogUploadConfig getLogUpload() {
        return log_upload;
    }

    public static class LogUploadConfig {
        private String cos_path;
        private TimeRange time_range;

        public TimeRange getTimeRange() {
            return time_range;
        }

        /**
         * Replaces every occurrence of each placeholder; "log/{org_id}/{student_id}/" with "5" and
         * "9" gives "log/5/9/".
         */
        public String getCosPath(String orgId, String studentId) {
            return cos_path
                    .replace("{org_id}", orgId)
                    .replace("{student_id}", studentId);
        }

        /**
         * LogFileScanner reads type "recent" with a day count as value, or "specific" with one
         * yyyyMMdd date.
         */
        public static class TimeRange {
            private String type;
            private String value;

            public String getType() {
                return type;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
