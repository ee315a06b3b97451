package com.common;

/**
 * A signed-in account of the site, as the page reports it and as the saved account list keeps it.
 * Two accounts are the same account when their ids match.
 */
public class UserAccount {
    private String id, name, avatarUrl, passcode, token, cookie;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Keeps the cookie string and takes the account id from its c_user pair.
     */
    public void parseCookie(String cookies) {
        cookie = cookies;
        if (cookies == null) return;
        for (String pair : cookies.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals("c_user")) {
                id = parts[1].trim();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserAccount)) return false;
        String otherId = ((UserAccount) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
