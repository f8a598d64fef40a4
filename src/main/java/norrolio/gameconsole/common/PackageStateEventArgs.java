/*
 * Event payload naming a package and whether it was added or removed; both fields are set once in
 * the constructor and only read afterwards.
 */
package norrolio.gameconsole.common;

public class PackageStateEventArgs extends EventArgs {

    public static enum PackageState {
        ADDED,
        REMOVED
    }

    private String mPackageName;
    private PackageState mPackageState;

    public PackageStateEventArgs(String packageName, PackageState packageState) {

        mPackageName = packageName;
        mPackageState = packageState;

    }

    public PackageState getPackageState() {
        return mPackageState;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
