/*
 * Carries one user between the server's JSON, the login screen and the stored session. Gson builds
 * it through the no-argument constructor and sets the fields present in the JSON.
 */
package com.example.yanmo.pojo;

/**
 * 用户：服务端返回的 user 对象，也是 ActivityCollector 里保存的登录用户。
 * Gson 按字段名读写，所以字段名与服务端 JSON 的键相同。
 */
public class User {
    /**
     * Boxed, so a missing id stays null rather than 0.
     */
    private Integer id;
    private String username;//账号（手机号）
    /**
     * Like uuid, it has no accessor in this class, so only the constructor or Gson sets it.
     */
    private String password;//MD5 后的密码
    private String name;//昵称
    private String url;//头像地址
    private String jianjie;//简介
    private String uuid;//本机登录标识（Phoneid.txt 中的一行）

    /**
     * Leaves every field null, so any key the JSON lacks stays null after Gson fills the object.
     */
    public User() {
        this(null, null, null, null, null, null, null);
    }

    /**
     * The no-argument constructor calls this with all nulls; values are stored as given, without
     * checks.
     */
    public User(Integer id, String username, String password, String name, String url, String jianjie, String uuid) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.name = name;
        this.url = url;
        this.jianjie = jianjie;
        this.uuid = uuid;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJianjie() {
        return jianjie;
    }

    public void setJianjie(String jianjie) {
        this.jianjie = jianjie;
    }

    @Override
    public String toString() {
        // The password is left out so that logging a user does not print it.
        return "User{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", jianjie='" + jianjie + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
