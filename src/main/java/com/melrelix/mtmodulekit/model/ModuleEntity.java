/*
 * Pairs an open module with the page that shows it. The module is fixed at construction; the page
 * is attached later through setFragment and stays null until then.
 */
package com.melrelix.mtmodulekit.model;

import android.support.v4.app.Fragment;

import com.melrelix.modulekit.MTModule;

/**
 * One open module tab of MainActivity: the module and the page that shows it.
 */
public class ModuleEntity {

    private final MTModule module;
    private Fragment fragment;

    public ModuleEntity(MTModule module) {
        this.module = module;
    }

    public MTModule getMTModule() {
        return module;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
