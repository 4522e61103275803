/*
 * Forwards a package installer callback to AppUpdates, passing its status (failure when the extra
 * is missing) and any follow-up intent.
 */
package eg.factory.income;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class AppUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        AppUpdates.get(c).result(
                i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                i.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
