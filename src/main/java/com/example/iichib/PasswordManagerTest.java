/*
 * Runs outside Android as a plain main method: it prints the additional-password list numbered
 * from 1, then prints the first entry. It then compares that entry with a fixed expected string
 * and prints whether they match.
 */
package com.example.iichib;

/**
 * 密码管理器测试类
 * 用于验证密码管理器中各功能是否正常工作
 */
public class PasswordManagerTest {
    
    public static void main(String[] args) {
        // 测试获取附加密码列表
        java.util.List<String> additionalPasswords = PasswordManager.getAdditionalPasswords();
        
        System.out.println("附加密码列表:");
        for (int i = 0; i < additionalPasswords.size(); i++) {
            System.out.println("密码 " + (i + 1) + ": " + additionalPasswords.get(i));
        }
        
        // 测试获取第一个附加密码
        String firstAdditionalPassword = PasswordManager.getFirstAdditionalPassword();
        System.out.println("\n第一个附加密码: " + firstAdditionalPassword);
        
        // 验证第一个附加密码是否为预期值
        if (firstAdditionalPassword.equals("www.sample-host.example")) {
            System.out.println("\n验证成功: 第一个附加密码确实是 www.sample-host.example");
        } else {
            System.out.println("\n验证失败: 第一个附加密码不是 www.sample-host.example");
        }
    }
}
