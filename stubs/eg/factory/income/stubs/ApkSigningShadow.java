// Stand-in for the device's APK signature data, which Robolectric's package manager lacks: when signing
// certificates are asked, getPackageArchiveInfo parses the archive as Robolectric does without them and adds
// the signers of its JAR (v1) signature, read with java.util.jar (null, as on a device, when an entry is
// unsigned or does not match); install gives the installed app the certificate of a key kept in stubs/.
package eg.factory.income.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES;
import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkSigningShadow extends ShadowApplicationPackageManager {
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & GET_SIGNING_CERTIFICATES) == 0) return info;
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                if (entry.getCodeSigners() == null) return null;
                for (CodeSigner signer : entry.getCodeSigners())
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        } catch (Exception e) { return null; }
        info.signingInfo = signing(signers.toArray(new Signature[0]));
        return info;
    }

    /** The device's install of this app: signed with the key of the PKCS12 keystore at path (password changeit). */
    public static void install(String path, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { store.load(in, "changeit".toCharArray()); }
        String name = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).signingInfo =
                signing(new Signature(store.getCertificate(alias).getEncoded()));
    }

    /** Robolectric's SigningInfo answers only what its shadow is given. */
    static SigningInfo signing(Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }
}
