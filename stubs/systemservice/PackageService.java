/*
 * Stand-in for the system package service ("package") and its package installer, for
 * Robolectric, where no such service runs. register() puts it into Robolectric's service manager.
 * It answers only the calls that silentinstalle makes: sessions are numbered from 1, the APK is
 * written into a file of the session, and commit puts the parsed package with its activities into
 * Robolectric's package manager. Commit and abandon tell the registered callbacks that the session
 * finished.
 */
package systemservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageParser;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class PackageService {
    private interface Calls {
        Object call(String method, Object[] args) throws Exception;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<IPackageInstallerCallback> callbacks = new ArrayList<>();
    private final List<PackageInstaller.SessionParams> sessions = new ArrayList<>();

    public static void register() {
        // Every IPackageManager call other than getPackageInstaller answers null here, whereas the
        // real package service implements them.
        IPackageInstaller installer = proxy(IPackageInstaller.class, new PackageService()::installer);
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
                proxy(IPackageManager.class,
                        (method, args) -> "getPackageInstaller".equals(method) ? installer : null));
    }

    private static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> calls.call(method.getName(), args)));
    }

    private Object installer(String method, Object[] args) throws RemoteException {
        switch (method) {
            case "registerCallback":
                callbacks.add((IPackageInstallerCallback) args[0]);
                return null;
            case "unregisterCallback":
                callbacks.remove(args[0]);
                return null;
            case "createSession":
                sessions.add((PackageInstaller.SessionParams) args[0]);
                int id = sessions.size();
                for (IPackageInstallerCallback callback : callbacks) {
                    callback.onSessionCreated(id);
                }
                return id;
            case "getSessionInfo":
                PackageInstaller.SessionInfo info = new PackageInstaller.SessionInfo();
                // Only appPackageName is filled in, and an id that was never created throws
                // IndexOutOfBoundsException, whereas the real installer returns null for an
                // unknown session.
                info.appPackageName = sessions.get((int) args[0] - 1).appPackageName;
                return info;
            case "openSession":
                int sessionId = (int) args[0];
                return proxy(IPackageInstallerSession.class,
                        (sessionMethod, sessionArgs) -> session(sessionId, sessionMethod));
            case "abandonSession":
                apk((int) args[0]).delete();
                finished((int) args[0], false);
                return null;
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    /**
     * The session arguments are ignored: openWrite opens the one session file whatever name it is
     * given, and commit installs at once without sending a status to the IntentSender, which the
     * real session does.
     */
    private Object session(int id, String method) throws Exception {
        switch (method) {
            case "openWrite":
                return ParcelFileDescriptor.open(apk(id), ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            case "commit":
                boolean success = true;
                try {
                    install(new PackageParser().parsePackage(apk(id), 0));
                } catch (PackageParser.PackageParserException e) {
                    success = false;
                }
                finished(id, success);
                return null;
            case "close":
                return null;
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    private void finished(int id, boolean success) throws RemoteException {
        for (IPackageInstallerCallback callback : new ArrayList<>(callbacks)) {
            callback.onSessionFinished(id, success);
        }
    }

    private File apk(int id) {
        return new File(context.getCacheDir(), "session" + id + ".apk");
    }

    private void install(PackageParser.Package pkg) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg.packageName;
        info.applicationInfo = pkg.applicationInfo;
        pm.installPackage(info);
        for (PackageParser.Activity activity : pkg.activities) {
            ComponentName name = activity.getComponentName();
            pm.addActivityIfNotPresent(name);
            for (IntentFilter filter : activity.intents) {
                pm.addIntentFilterForActivity(name, filter);
            }
        }
    }
}
