package com.hh.frame.common.base;

/**
 * Connection settings a UI hands to AbsCmdUIServ and DbCmdTool.
 */
public class JdbcBean {
    private String url;
    private String user;
    private String password;

    public JdbcBean() {
    }

    public JdbcBean(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
