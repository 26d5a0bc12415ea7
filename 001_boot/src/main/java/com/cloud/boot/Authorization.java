/*
 * Serializable value object that carries login, orLogin and system flags, role and permission
 * names, and a token. equals, hashCode and toString give value semantics over all six fields, and
 * the arrays are compared, hashed and printed element by element.
 */
package com.cloud.boot;

import java.io.Serializable;
import java.util.Arrays;

public class Authorization implements Serializable {
    private boolean login;
    private boolean orLogin;
    private boolean system;
    /**
     * Arrays are stored and returned by reference, so changing one through a caller's handle also
     * changes this object's equality and hash.
     */
    private String[] roles;
    private String[] permissions;
    private String token;

    public boolean isLogin() {
        return this.login;
    }

    public boolean isOrLogin() {
        return this.orLogin;
    }

    public boolean isSystem() {
        return this.system;
    }

    public String[] getRoles() {
        return this.roles;
    }

    public String[] getPermissions() {
        return this.permissions;
    }

    public String getToken() {
        return this.token;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setOrLogin(boolean orLogin) {
        this.orLogin = orLogin;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Authorization)) return false;
        final Authorization other = (Authorization) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain Authorization,
        // which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.isLogin() != other.isLogin()) return false;
        if (this.isOrLogin() != other.isOrLogin()) return false;
        if (this.isSystem() != other.isSystem()) return false;
        // deepEquals treats two null arrays as equal and compares contents rather than array
        // identity.
        if (!Arrays.deepEquals(this.getRoles(), other.getRoles())) return false;
        if (!Arrays.deepEquals(this.getPermissions(), other.getPermissions())) return false;
        final Object thisToken = this.getToken();
        final Object otherToken = other.getToken();
        if (thisToken == null ? otherToken != null : !thisToken.equals(otherToken)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Authorization;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Booleans map to 79 or 97 and a null token maps to 43, and int arithmetic wraps silently.
        // With all flags false, null arrays and a null token, the result runs 1, 156, 9301,
        // 548856, 32382504, 1910567736, and the last step wraps to 1054346771.
        result = result * PRIME + (this.isLogin() ? 79 : 97);
        result = result * PRIME + (this.isOrLogin() ? 79 : 97);
        result = result * PRIME + (this.isSystem() ? 79 : 97);
        result = result * PRIME + Arrays.deepHashCode(this.getRoles());
        result = result * PRIME + Arrays.deepHashCode(this.getPermissions());
        final Object tokenValue = this.getToken();
        result = result * PRIME + (tokenValue == null ? 43 : tokenValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Authorization(login=" + this.isLogin() + ", orLogin=" + this.isOrLogin() + ", system=" + this.isSystem() + ", roles=" + Arrays.deepToString(this.getRoles()) + ", permissions=" + Arrays.deepToString(this.getPermissions()) + ", token=" + this.getToken() + ")";
    }
}
