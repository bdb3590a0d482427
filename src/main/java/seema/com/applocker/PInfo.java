/*
 * Carries one installed app through the list: its label, package name, version and icon, plus
 * whether its lock switch is on. Plain getters and setters hold the state. The version fields have
 * setters only, and their values are read back only by prettyPrint.
 */
package seema.com.applocker;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * One installed app in the list, with the state of its lock switch.
 */
public class PInfo {
    private String appname = "";
    private String pname = "";
    private String versionName = "";
    private int versionCode = 0;
    private Bitmap icon;
    /**
     * Lock switch state, false until setTogglecheck is called.
     */
    private boolean togglecheck;

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public boolean isTogglecheck() {
        return togglecheck;
    }

    public void setTogglecheck(boolean togglecheck) {
        this.togglecheck = togglecheck;
    }

    /**
     * Logs the label, package name and both version values tab-separated at verbose level under
     * the tag PInfo, leaving out the icon and the switch state.
     */
    public void prettyPrint() {
        Log.v("PInfo", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }
}
