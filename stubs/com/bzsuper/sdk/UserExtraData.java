package com.bzsuper.sdk;

/**
 * Stand-in for the host framework's role data, filled by the game.
 */
public class UserExtraData {

    private final String roleID;
    private final String roleName;
    private final String serverName;
    private final String roleLevel;

    public UserExtraData(String roleID, String roleName, String serverName, String roleLevel) {
        this.roleID = roleID;
        this.roleName = roleName;
        this.serverName = serverName;
        this.roleLevel = roleLevel;
    }

    public String getRoleID() {
        return roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }
}
