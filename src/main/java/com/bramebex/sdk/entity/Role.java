/*
 * Carries the player's role and zone identity and keeps the latest one in a static cache. The game
 * builds a Role with the seven-argument constructor and calls uploaded(), which stores it and
 * reports whether it matches the one cached before. getRole() then supplies the cached role, which
 * DataInterface.createOrder uses for the rid of a payment order.
 */
package com.bramebex.sdk.entity;

import android.text.TextUtils;

/**
 * 请保证在登录游戏(或创建角色、角色升级、创建区服、进入区服等操作时)调用
 * MW 的 setRole(Role)。
 * 确保用户充值的顺利转入(若因提交数据不完整导致充值失败,请在游戏内进行排查)。
 */
public class Role {

    /**
     * Used only by getRole to build the uncached default, whose fields other than roleId stay
     * null.
     */
    private Role() {
    }

    /**
     * 通过该构造方法创建的实例在使用之前请先检查参数是否要求不能为空
     *
     * @param roleId 角色ID :必填
     * @param roleName 角色名称 :必填
     * @param roleLevel 角色等级 :必填
     * @param zoneId 区服ID :必填
     * @param zoneName 区服名字:必填
     * @param appId 游戏APPID :必填
     * @param ucId 用户ID :必填
     */
    public Role(String roleId, String roleName, String roleLevel, String zoneId,
                String zoneName, String appId, String ucId) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        this.appId = appId;
        this.ucId = ucId;
    }

    /**
     * Shared by getRole and uploaded; only uploaded replaces it, and the shown code never clears
     * it.
     */
    private static Role role;

    /**
     * 返回缓存中的Role;尚未缓存时返回一个默认角色(不写入缓存)
     *
     * @return Role
     */
    public static Role getRole() {
        // Until uploaded() has run, each call builds a new default object, so two calls never
        // return the same instance.
        if (role == null) {
            Role defaultRole = new Role();
            defaultRole.roleId = "99999999";
            return defaultRole;
        }
        return role;
    }

    private String roleId;
    private String roleName;
    private String roleLevel;
    private String zoneId;
    private String zoneName;
    private String appId;
    private String ucId;

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getAppId() {
        return appId;
    }

    public String getUcId() {
        return ucId;
    }

    /**
     * 请保证改变Role中的参数时调用
     *
     * @return false changed
     */
    public boolean uploaded() {
        // Returns true only when a role was already cached and all seven fields match it;
        // TextUtils.equals treats two nulls as equal. The first call returns false. In every case
        // this instance becomes the cached role, so the next comparison is against the most recent
        // upload.
        boolean unchanged = false;
        if (role == null) {
            role = this;
        } else {
            unchanged = TextUtils.equals(this.roleId, role.roleId)
                    && TextUtils.equals(this.roleName, role.roleName)
                    && TextUtils.equals(this.roleLevel, role.roleLevel)
                    && TextUtils.equals(this.zoneId, role.zoneId)
                    && TextUtils.equals(this.zoneName, role.zoneName)
                    && TextUtils.equals(this.appId, role.appId)
                    && TextUtils.equals(this.ucId, role.ucId);
            role = this;
        }

        return unchanged;
    }

    @Override
    public String toString() {
        return "Role{" +
                "roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel='" + roleLevel + '\'' +
                ", zoneId='" + zoneId + '\'' +
                ", zoneName='" + zoneName + '\'' +
                ", appId='" + appId + '\'' +
                ", ucId='" + ucId + '\'' +
                '}';
    }

}
