/*
 * Contract for a manager that releases what it holds via destroy.
 */
package com.zensatra.sdk.manager;

public interface IManager {
    void destroy();
}
