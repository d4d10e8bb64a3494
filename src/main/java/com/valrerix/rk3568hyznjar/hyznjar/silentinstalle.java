/*
 * Installs an APK file with no user prompt through the PackageInstaller session API, driven by
 * silentInstallApk. The caller gets the installer binder from the package service and registers a
 * callback. It fills session parameters from a light parse of the APK, creates a session for the
 * resolved user, streams the file into it as base.apk, then commits it. The callback is registered
 * before the session exists, so onSessionCreated can record the package name that
 * onSessionFinished later launches. copyInstallFile and execInstallCommand each open and close
 * their own Session handle on the same id, and a failed copy abandons the session instead of
 * committing.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageParser;
import android.os.Binder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.content.PackageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class silentinstalle {

    private static String TAG ="install";

    //Installer
    public static void silentInstallApk(Context mcontext,String path, int userId, boolean startApp)  {

        Log.d(TAG,"[Installer] silentInstallApk...path="+path);

        final File apkFile = new File(path);
        // The IPackageManager binder is taken by service name "package"; it gives the
        // IPackageInstaller whose createSession takes an explicit user id.
        IPackageManager mPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));

        try {
            final IPackageInstaller packageInstaller = mPm.getPackageInstaller();

            IPackageInstallerCallback callback = new IPackageInstallerCallback.Stub() {
                // State shared by the callbacks: set in onSessionCreated, read in
                // onSessionFinished, and null until a session-created event arrives.
                String pkgname = null;
                @Override
                public void onSessionCreated(int sessionId) throws RemoteException {
                    PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(sessionId);
                    pkgname = sessionInfo.getAppPackageName();
                    Log.d(TAG,"[Installer] silentInstallApk...Install Start sessionId-> " + sessionId+",,pkgname="+pkgname);
                }

                @Override
                public void onSessionBadgingChanged(int sessionId) throws RemoteException {
                    Log.d(TAG,"[Installer] silentInstallApk...onBadgingChanged-> "+ sessionId);
                }

                @Override
                public void onSessionActiveChanged(int sessionId, boolean active) throws RemoteException {
                    Log.d(TAG,"[Installer] silentInstallApk...onActiveChanged-> " + sessionId);
                }

                @Override
                public void onSessionProgressChanged(int sessionId, float progress) throws RemoteException {
                    Log.d(TAG,"[Installer] silentInstallApk...onProgressChanged-> " + sessionId);
                }

                @Override
                public void onSessionFinished(int sessionId, boolean success) throws RemoteException {
                    Log.d(TAG,"[Installer] silentInstallApk...Silent Install session " + sessionId + " Success=" + success+",,pkgName="+pkgname);
                    // The callback unregisters itself on the first finished event it receives;
                    // startApp and mcontext are captured from the enclosing call.
                    packageInstaller.unregisterCallback(this);
                    if(success && startApp){
                        Intent intent =  mcontext.getPackageManager().getLaunchIntentForPackage(pkgname);
                        // A package with no launch intent is skipped instead of throwing.
                        if (intent != null) mcontext.startActivity(intent);
                    }
                }
            };

            // Registered with the raw userId, before createSession, so the session-created event
            // is not missed.
            packageInstaller.registerCallback(callback, userId);

            final PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            final PackageParser.PackageLite pkg;
            try {
                // The light parse gives the package name and install location; PackageHelper turns
                // the parsed package into an installed-size figure.
                pkg = PackageParser.parsePackageLite(apkFile, 0);
                sessionParams.setAppPackageName(pkg.packageName);
                sessionParams.setInstallLocation(pkg.installLocation);

                sessionParams.setSize(
                        PackageHelper.calculateInstalledSize(pkg, sessionParams.abiOverride));

            } catch (PackageParser.PackageParserException e) {
                Log.e(TAG, "[Installer] silentInstallApk...Cannot parse package " + apkFile, e);
                // On a parse or IO failure the APK's byte length is used as the size, and no
                // package name or install location is set.
                sessionParams.setSize(apkFile.length());
            } catch (IOException e) {
                Log.e(TAG, "[Installer] silentInstallApk...Cannot calculate installed size " + apkFile, e);
                sessionParams.setSize(apkFile.length());
            }
            final int sessionId;
            // allUserId is the system user, so a session asked for all users is created for it.
            int translateUserId = translateUserId(userId, UserHandle.USER_SYSTEM, "doCreateSession");
            sessionId = packageInstaller.createSession(sessionParams,
                    mcontext.getApplicationContext().getPackageName(), null, translateUserId);
            Log.d(TAG,"[Installer] silentInstallApk...silentInstallApk  sessionId=" + sessionId);
            // INVALID_ID is treated as a failed create; nothing is copied or committed then.
            if (sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
                // Only after a full copy is the session committed; the copy result decides between
                // commit and abandon.
                boolean copySuccess = copyInstallFile(packageInstaller, sessionId, path);
                Log.d(TAG,"[Installer] silentInstallApk...silentInstallApk  copySuccess=" + copySuccess);
                if (copySuccess){
                    Log.d(TAG,"[Installer] silentInstallApk...silentInstallApk  copySuccess...111...");
                    // commit returns before the install ends; the result reaches onSessionFinished
                    // in the callback above.
                    execInstallCommand(mcontext,packageInstaller , sessionId);
                } else {
                    // Abandoning discards any partly written data so the session does not linger
                    // open.
                    packageInstaller.abandonSession(sessionId);
                }

            }
        } catch (RemoteException e1) {
            // A RemoteException from any binder call above ends the method; it returns void, so
            // the caller sees no failure except this log.
            Log.e(TAG, "[Installer] silentInstallApk...silentInstallApk  e1=" + e1);
            e1.printStackTrace();
        }
    }

    private static boolean copyInstallFile(IPackageInstaller packageInstaller, int sessionId, String path) {
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        boolean success = false;
        try {
            final File file = new File(path);
            // A fresh Session handle on the id, closed in finally, separate from the one
            // execInstallCommand opens later.
            session = new PackageInstaller.Session(packageInstaller.openSession(sessionId));
            // Written as base.apk at offset 0, with the file's current length declared as the
            // expected size.
            out = session.openWrite("base.apk", 0, file.length());
            in = new FileInputStream(file);
            int total = 0;
            int c;
            // Copies in 64 KiB chunks; total is used only in the log line below.
            byte[] buffer = new byte[65536];
            while ((c = in.read(buffer)) != -1) {
                total += c;
                out.write(buffer, 0, c);
            }
            // fsync makes the written bytes durable before commit; success turns true only after
            // it and every write complete.
            session.fsync(out);
            Log.i(TAG, "[Installer] copyInstallFile...streamed " + total + " bytes");
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the output first so the written stream is finished before the input file
                // and the session handle are released.
                if (out != null) out.close();
                if (in != null) in.close();
                if (session != null) session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    private static int translateUserId(int userId, int allUserId, String logContext) {
        // Any allUserId other than USER_NULL allows the all-users id to be passed through.
        final boolean allowAll = allUserId != UserHandle.USER_NULL;
        // handleIncomingUser checks the requested userId against the calling pid and uid. Since
        // the caller passes USER_SYSTEM, allowAll is true; a USER_ALL request then returns
        // USER_SYSTEM, and a concrete id comes back as resolved.
        final int translatedUserId =
                ActivityManager.handleIncomingUser(Binder.getCallingPid(), Binder.getCallingUid(),
                        userId, allowAll, true, logContext, "pm command");
        // USER_ALL from handleIncomingUser falls back to allUserId.
        return (translatedUserId == UserHandle.USER_ALL) ? allUserId : translatedUserId;
    }

    private static void execInstallCommand(Context mcontext,IPackageInstaller packageInstaller, int sessionId) {

        PackageInstaller.Session session = null;
        try {
            Log.d(TAG,"[Installer] execInstallCommand......");
            session = new PackageInstaller.Session(packageInstaller.openSession(sessionId));
            Intent broadcastIntent = new Intent("com.android.my_install_apk_broadcat");
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery of the commit status to receivers
            // registered at runtime for this action; no manifest-declared receiver gets it.
            broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                    | Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND | Intent.FLAG_RECEIVER_FROM_SHELL);
            PendingIntent pendingIntent  = PendingIntent.getBroadcast(mcontext, 0, broadcastIntent,0);
            // commit hands the session to the system, so closing this handle in finally afterwards
            // does not cancel the install.
            session.commit(pendingIntent.getIntentSender());
            Log.i(TAG, "[Installer] execInstallCommand...begin session");
        } catch (RemoteException e) {
            e.printStackTrace();
        }finally {
            if (session != null) session.close();
        }
    }

}
