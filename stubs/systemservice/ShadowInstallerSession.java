/*
 * Stand-in shadow of PackageInstaller.Session for Robolectric, named in robolectric.properties.
 * Robolectric's own shadow keeps what is written to itself; this one hands openWrite, commit and
 * close to the session binder, as the framework does on the board, and syncs the written file.
 */
package systemservice;

import android.content.IntentSender;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession {
    @RealObject private PackageInstaller.Session realSession;

    private IPackageInstallerSession binder() {
        return ReflectionHelpers.getField(realSession, "mSession");
    }

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes)
            throws IOException {
        try {
            return new ParcelFileDescriptor.AutoCloseOutputStream(
                    binder().openWrite(name, offsetBytes, lengthBytes));
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    @Implementation
    protected void fsync(OutputStream out) throws IOException {
        ((FileOutputStream) out).getFD().sync();
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        try {
            binder().commit(statusReceiver, false);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    @Implementation
    protected void close() {
        try {
            binder().close();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }
}
