package com.example.iichib;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 密码管理器: 写模块前可尝试的附加密码
 */
public class PasswordManager {

    private static final List<String> ADDITIONAL_PASSWORDS =
            Collections.unmodifiableList(Arrays.asList("www.sample-host.example"));

    public static List<String> getAdditionalPasswords() {
        return ADDITIONAL_PASSWORDS;
    }

    public static String getFirstAdditionalPassword() {
        return ADDITIONAL_PASSWORDS.get(0);
    }
}
