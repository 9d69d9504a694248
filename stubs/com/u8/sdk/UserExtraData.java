/*
 * Stand-in for the U8 host's role data, with the fields the adapter reads.
 */
package com.u8.sdk;

public class UserExtraData {

    private int dataType;
    private String roleID;
    private String roleName;
    private String roleLevel;
    private long roleCreateTime;
    private long roleLevelUpTime;
    private int serverID;
    private String serverName;
    private String vip;

    public int getDataType() { return dataType; }
    public void setDataType(int dataType) { this.dataType = dataType; }
    public String getRoleID() { return roleID; }
    public void setRoleID(String roleID) { this.roleID = roleID; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public String getRoleLevel() { return roleLevel; }
    public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
    /**
     * No setters here, so both times read 0 and vip null; the U8 class lets the game set them.
     */
    public long getRoleCreateTime() { return roleCreateTime; }
    public long getRoleLevelUpTime() { return roleLevelUpTime; }
    public int getServerID() { return serverID; }
    public void setServerID(int serverID) { this.serverID = serverID; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getVip() { return vip; }
}
