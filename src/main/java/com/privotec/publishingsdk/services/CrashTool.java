/*
 * Breadcrumb contract: add one breadcrumb string, or clear them all.
 */
package com.privotec.publishingsdk.services;

public interface CrashTool {
    void addBreadCrumb(String breadcrumb);
    void clearAllBreadCrumbs();
}
