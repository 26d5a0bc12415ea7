/*
 * Holds the authorization data that JwtTemplate puts into a token claim as JSON: a user object
 * kept as serialized bytes, string arrays of roles, permissions and custom entries, a system flag,
 * and a Setting. setUser serializes through SerializingUtil and each getUser call deserializes
 * again, so callers get a rebuilt object rather than the stored bytes. addRole and addPermissions
 * grow their arrays one slot at a time. equals, hashCode and toString work on the deserialized
 * user and compare arrays by content. getSetting creates a Setting on first access, so even these
 * three methods can create one.
 */
package com.cloud.boot.jwt;

import com.alibaba.fastjson.JSON;
import com.cloud.boot.util.encryption.SerializingUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * JWT 中携带的授权信息实体
 */
public class AuthorizationInfo implements Serializable{
    /**
     * 用户主体信息
     */
    private byte[] user;

    /**
     * 角色
     * */
    private String[] roles;

    /**
     * 用户权限情况
     * */
    private String[] permissions;

    /**
     * 自定义权限
     * */
    private String[] custom;

    /**
     * 系统内部用户
     * */
    private boolean system;

    /**
     * 扩展配置项
     * */
    private Setting setting;

    public Object getUser() {
        return SerializingUtil.deserialize(user);
    }

    /**
     * Turns the deserialized user into text with toString and parses that text as JSON into
     * classz, so this only works when the user's toString yields JSON that fastjson can map onto
     * classz.
     */
    public <T> T getUser(Class<T> classz) {
        return JSON.parseObject(SerializingUtil.deserialize(user).toString(),classz);
    }

    public <T> void setUser(T user) {
        this.user = SerializingUtil.serialize(user);
    }

    public String[] getRoles() {
        return roles;
    }

    /**
     * A null array is treated as empty. Each call allocates a new array one slot longer and copies
     * the old entries, so an array passed to setRoles is never written to. For example, ["a"]
     * followed by addRole("b") gives a new array ["a","b"]. Duplicates are not checked.
     */
    public void addRole(String role) {
        if(null == this.roles ){
            this.roles = new String[0];
        }
        if(this.roles.length == 0){
            this.roles = new String[1];
        }else{
            String [] temp = this.roles;
            this.roles = new String[this.roles.length+1];
            int k = 0;
            for (String item:temp){
                this.roles[k] = item;
                k ++;
            }
        }
        this.roles[this.roles.length-1] = role;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * Works the same way as addRole: it copies into a new array of length+1 and puts the new
     * permission last. A null array starts as empty.
     */
    public void addPermissions(String permission) {
        if(null == this.permissions ){
            this.permissions = new String[0];
        }
        if(this.permissions.length == 0){
            this.permissions = new String[1];
        }else{
            String [] temp = this.permissions;
            this.permissions = new String[this.permissions.length+1];
            int k = 0;
            for (String item:temp){
                this.permissions[k] = item;
                k ++;
            }
        }
        this.permissions[this.permissions.length-1] = permission;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Creates a default Setting on first access and keeps it, so changes made to the returned
     * object stay on this instance.
     */
    public Setting getSetting() {
        if(null == setting){
            setting = new Setting();
        }
        return setting;
    }

    public String[] getCustom() {
        return custom;
    }

    public boolean isSystem() {
        return system;
    }

    public void setCustom(String[] custom) {
        this.custom = custom;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if(!(o instanceof AuthorizationInfo)){
            return false;
        }
        AuthorizationInfo other = (AuthorizationInfo) o;
        if(!other.canEqual(this)){
            return false;
        }
        // Each getUser call deserializes the bytes again, so user equality depends on the user
        // type's own equals, not on byte identity.
        Object thisUser = getUser();
        Object otherUser = other.getUser();
        if(thisUser == null ? otherUser != null : !thisUser.equals(otherUser)){
            return false;
        }
        if(!Arrays.deepEquals(getRoles(), other.getRoles())){
            return false;
        }
        if(!Arrays.deepEquals(getPermissions(), other.getPermissions())){
            return false;
        }
        if(!Arrays.deepEquals(getCustom(), other.getCustom())){
            return false;
        }
        if(isSystem() != other.isSystem()){
            return false;
        }
        Object thisSetting = getSetting();
        Object otherSetting = other.getSetting();
        if(thisSetting == null ? otherSetting != null : !thisSetting.equals(otherSetting)){
            return false;
        }
        return true;
    }

    /**
     * A subclass can override this to refuse equality with a plain AuthorizationInfo, which keeps
     * equals symmetric across the type hierarchy.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AuthorizationInfo;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects get equal hashes. A null user adds 43,
        // and system adds 79 when true or 97 when false, each folded in with multiplier 59.
        final int PRIME = 59;
        int result = 1;
        Object userValue = getUser();
        result = result * PRIME + (userValue == null ? 43 : userValue.hashCode());
        result = result * PRIME + Arrays.deepHashCode(getRoles());
        result = result * PRIME + Arrays.deepHashCode(getPermissions());
        result = result * PRIME + Arrays.deepHashCode(getCustom());
        result = result * PRIME + (isSystem() ? 79 : 97);
        Object settingValue = getSetting();
        result = result * PRIME + (settingValue == null ? 43 : settingValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // getUser and getSetting run here too, so printing deserializes the user and may create a
        // default Setting.
        return "AuthorizationInfo(user=" + getUser() + ", roles=" + Arrays.deepToString(getRoles()) + ", permissions="
                + Arrays.deepToString(getPermissions()) + ", custom=" + Arrays.deepToString(getCustom()) + ", system="
                + isSystem() + ", setting=" + getSetting() + ")";
    }
}
