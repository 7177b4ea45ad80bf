/*
 * Plain holder of app name and version values, defaulting to empty and zero.
 */
package prilafen.xdf;

class PInfo {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
}
