/*
 * Contract for banner display: show returns a boolean, hide returns nothing.
 */
package com.privotec.mobile.acs.services;

public interface IBannersServiceWrapper {
    public boolean show();
    public void hide();
}
