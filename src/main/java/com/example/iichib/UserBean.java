package com.example.iichib;

/**
 * 登录用户信息, 由SocketClient从登录应答中填写
 */
public class UserBean {
    public int ID;
    public int permissions; //0: 未激活
    public String nickname;
    public long createTime;
    public int remarks;
}
