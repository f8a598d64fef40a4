/*
 * Broadcast receiver that turns package broadcasts into PackageStateEventArgs, notifies observers
 * and logs each event. Registration goes to one static BaseObservable, so observers added through
 * one instance hear broadcasts received by any other.
 */
package norrolio.gameconsole.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.Ln;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.gameconsole.common.PackageStateEventArgs.PackageState;

public class PackageStateReceiverObservable extends BroadcastReceiver implements IPackageStateReceiverObservable {
    private static BaseObservable<PackageStateEventArgs> mObservable = new BaseObservable<PackageStateEventArgs>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_PACKAGE_REMOVED is reported as ADDED.
        PackageState packageState = PackageState.ADDED;
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
        {
            packageState = PackageState.REMOVED;
        }
        // For a package: data URI the scheme-specific part is the package name itself, so
        // package:com.example.app gives com.example.app.
        PackageStateEventArgs args = new PackageStateEventArgs(intent.getData().getSchemeSpecificPart(), packageState);
        mObservable.notifyObservers(args);

        Ln.d("Received intent: %s package: %s", intent.getAction(), args.getPackageName());
    }

    @Override
    public void registerObserver(IObserver<PackageStateEventArgs> observer) {
        Ln.d("Registered: %s", observer.getClass().toString());
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(IObserver<PackageStateEventArgs> observer) {
        Ln.d("Unregistered: %s", observer.getClass().toString());
        mObservable.unregisterObserver(observer);
    }
}
