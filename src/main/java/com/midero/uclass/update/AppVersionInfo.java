/*
 * Holds an app's package name, integer version code and version name. RemoteVersionInfo inherits
 * these three fields and adds the fields read from the server.
 */
package com.midero.uclass.update;

/*
 * 已安装应用的版本信息
 */
public class AppVersionInfo {

    private String packageName;

    private int versionCode;

    private String versionName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
