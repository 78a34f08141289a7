/*
 * Receives permission results as granted or denied lists with flags.
 */
package com.zensatra.sdk.open;

import java.util.List;

public interface IPermissionListener {
    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean quick);
}
