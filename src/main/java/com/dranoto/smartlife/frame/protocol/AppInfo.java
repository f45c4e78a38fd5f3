/*
 * Plain description of the host app: package name, version name and version code.
 */
package com.dranoto.smartlife.frame.protocol;

public final class AppInfo {
    public String pkg;
    public String versionName;
    public int versionCode;
}
