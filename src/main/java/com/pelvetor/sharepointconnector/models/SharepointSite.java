package com.pelvetor.sharepointconnector.models;

/**
 * A saved SharePoint site: its address, list and how to sign in there.
 */
public class SharepointSite {

    /** Authentication kinds stored in {@link #getAuthentication()}. */
    public static final int AUTH_NTLM = 0;
    public static final int AUTH_WEB_FORM = 1;

    private Long id;
    private String list;
    private String address;
    private int authentication;
    private String username;
    private String password;

    /**
     * Makes every doubled slash after the scheme's "://" single, so that an address typed with a
     * trailing slash still gives a valid service url.
     *
     * @param url - site address with the service path appended
     * @return - the url without doubled slashes
     */
    public static String fixURL(String url) {
        int scheme = url.indexOf("://");
        int pathStart = scheme < 0 ? 0 : scheme + 3;
        return url.substring(0, pathStart) + url.substring(pathStart).replaceAll("/{2,}", "/");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getAuthentication() {
        return authentication;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
