/*
 * Result callbacks for XXPermissions: the whole requested set was granted, or a list of refused
 * permissions.
 */
package com.zensatra.common.permissions;

import java.util.List;

public interface OnPermission {
    //isAll：是否全部授予
    void hasPermission(List<String> granted, boolean isAll);

    //quick：被拒绝且不再询问
    void noPermission(List<String> denied, boolean quick);
}
