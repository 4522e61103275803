// Stand-in for the device's package installer (PackageInstaller and its sessions), over Robolectric's, whose
// session drops what is written to it, succeeds as soon as it is committed and tells its status receiver no
// status. Here a session keeps the bytes written to it, refuses a commit while its stream is open ("Files still
// open", as the device does), then waits; setSessionSucceeds (the installer's result) sends the session's status
// receiver EXTRA_STATUS = STATUS_SUCCESS.
package eg.factory.income.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.class)
public class PackageInstallerShadow extends ShadowPackageInstaller {
    public final Map<Integer, SessionShadow> committed = new HashMap<>();

    @Implementation @Override protected PackageInstaller.Session openSession(int id) throws IOException {
        PackageInstaller.Session session = super.openSession(id);
        SessionShadow shadow = Shadow.extract(session);
        shadow.installer = this;
        shadow.id = id;
        return session;
    }

    @Override public void setSessionSucceeds(int id) {
        try {
            committed.remove(id).receiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        } catch (IntentSender.SendIntentException e) { throw new IllegalStateException(e); }
    }

    @Implements(PackageInstaller.Session.class)
    public static class SessionShadow extends ShadowSession {
        public final ByteArrayOutputStream written = new ByteArrayOutputStream();
        PackageInstallerShadow installer;
        int id;
        IntentSender receiver;
        boolean open;

        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) {
            open = true;
            return new FilterOutputStream(written) { @Override public void close() { open = false; } };
        }

        @Implementation @Override protected void commit(IntentSender statusReceiver) {
            if (open) throw new SecurityException("Files still open");
            receiver = statusReceiver;
            installer.committed.put(id, this);
        }
    }
}
