// Stand-in for Google Play services' common API (Scope), kept in a local folder, for this
// project's runs. The local Drive has one account (this machine's), so a scope is only a name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
