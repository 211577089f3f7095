package com.selrivia.phone.tuicore;

import java.util.List;

/**
 * The remembered login accounts, saved as JSON under "save_login_info"; the newest comes first.
 */
public class AccountInfo {

    public List<DataDTO> data;

    public static class DataDTO {
        public String account;
        //空字符串表示未记住密码
        public String password;
    }
}
