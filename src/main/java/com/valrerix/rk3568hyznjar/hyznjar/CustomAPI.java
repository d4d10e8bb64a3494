/*
 * Gives an app one object for device control. Each public method either forwards to a helper class
 * (hyzn_2, Node, Ethernet, LogSave, silentinstalle) or calls the Android Settings table,
 * PackageManager, PowerManager or AlarmManager directly. The Context given to the constructor is
 * the only shared state, and every call that needs a resolver, a package manager or a system
 * service reads it from there. No method needs another to run first. Checked exceptions caught
 * here are logged or printed and not rethrown, so callers learn of failure only through a boolean
 * or int return where one exists.
 */
package com.valrerix.rk3568hyznjar.hyznjar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import hyzn.hyzn_2;

import java.io.IOException;
import java.util.Calendar;

public class CustomAPI {
    private final static String TAG = "CustomAPI";
    /**
     * Kept for the object's lifetime and never checked for null; every Settings, package and
     * system-service call in this class dereferences it.
     */
    private Context mcontext;
    public CustomAPI(Context context){
        mcontext = context;
    }

    /*
    获取api 版本号

     */
    public String GetApiVersion()
    {
        // A fixed literal; nothing here reads the version from the build.
        return "v1.0.6";
    }
    /*
    定向写入数据到boot分区

     */
    public int writeDataToMmc(byte[] pData,int len,int offset)
    {
        // The caller must keep len within pData's length; buffer, length and offset go straight to
        // hyzn_2, and its int result is returned unchanged.
        return hyzn_2.writeDataToMmcBoot(pData,len,offset);
    }


    /*
    定向读取boot分区数据

     */
    public int readDataFromMmc(byte[] pBuffer,int len,int offset)
    {
        // Mirrors writeDataToMmc: pBuffer is filled by hyzn_2, and its int status is passed back
        // as is.
        return hyzn_2.readDataFromMmcBoot(pBuffer,len,offset);
    }


    /*
    控制床位门锁

     */
    public boolean RelayCtl(int flag)
    {
        // Returns the boolean from Node.WriteDoorNode as is; flag is forwarded without a range
        // check.
        if (Node.WriteDoorNode(flag)) {
            return  true;
        } else {
            return  false;
        }
    }


    /*
    控制床位灯带

     */
    public boolean CtlLight(int flag)
    {
        // Same pattern as RelayCtl, through the light node: true only when Node.WriteLightNode
        // reports true.
        if (Node.WriteLightNode(flag)){
            return  true;
        }

        return  false;
    }

    public  boolean WritePwm(int flag)
    {
        // Forwards flag unchecked and returns Node's result; WritePwm2 does the same through a
        // second Node method.
        return Node.WritePwmNode(flag);
    }
    public  boolean WritePwm2(int flag)
    {
        return Node.WritePwm2Node(flag);
    }

    /*
    开关导航栏

     */
    public boolean switchNavBar(int flag)
    {
        // Writes first and then reads the value back, so true means the stored setting now equals
        // flag. For example, flag 1 stored and read as 1 gives true. A SettingNotFoundException on
        // the read gives false.
        Settings.System.putInt(mcontext.getContentResolver(), "switch_navigation_bar",
                flag);

        try {
            if (flag != Settings.System.getInt(mcontext.getContentResolver(), "switch_navigation_bar")) {
                return false;
            }
            else {
                return  true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /*
    开关系统状态栏

     */
    public  boolean switchStatusBar(int flag)
    {
        // Same write-then-read-back check as switchNavBar, on the switch_status_bar key.
        Settings.System.putInt(mcontext.getContentResolver(), "switch_status_bar",
                flag);

        try {
            if (flag != Settings.System.getInt(mcontext.getContentResolver(), "switch_status_bar")) {
                return false;
            }
            else {
                return  true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /*
    设置系统启动时启动的app

     */
    public boolean setStartPkg(String pkgname)
    {
        Settings.System.putString(mcontext.getContentResolver(), "start_package_name",
                pkgname);

        try {
            // A null pkgname makes equals throw NullPointerException, which the catch turns into
            // false; a name that reads back differently also gives false.
            if (pkgname.equals( Settings.System.getString(mcontext.getContentResolver(), "start_package_name"))) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return  false;
        }

    }


    /*
    停止或开启某个系统服务

     */
    public void ctlSystemService(String service,int cmd)
    {
        Runtime runtime = Runtime.getRuntime();
        try {
            // cmd 0 sends ctl.stop, and any other value (1, -1, ...) sends ctl.start. exec does
            // not wait for setprop, and its exit status is never read, so the method cannot report
            // success.
            if (0 == cmd)
            {
                runtime.exec(new String[] {"setprop", "ctl.stop", service});
            }
            else {
                runtime.exec(new String[] {"setprop", "ctl.start", service});
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*
    静默安装

     */
    public void silentInstall(String apkFilePath,boolean startApp)
    {
        // Installs for the calling user from UserHandle.myUserId() and returns before the install
        // finishes; when startApp is true, silentinstalle's session callback starts the app.
        silentinstalle.silentInstallApk(mcontext, apkFilePath, UserHandle.myUserId(),startApp);
    }


    /*
    安装app时的回调

     */
    class PackageInstallObserver extends IPackageInstallObserver2.Stub {

        @Override
        public void onUserActionRequired(Intent intent) throws RemoteException {

        }

        @Override
        public void onPackageInstalled(String pkgName, int returnCode, String msg, Bundle extras)
                throws RemoteException {
            // On INSTALL_SUCCEEDED it fetches the package's launch intent and starts it with
            // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
            // non-Activity context; any other code is only logged.
            if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
                Log.i(TAG,String.format("<%s>  install success", pkgName));
                Intent intent = mcontext.getPackageManager().getLaunchIntentForPackage(pkgName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mcontext.startActivity(intent);
            } else {
                Log.i(TAG,String.format("<%s>  install fail", pkgName));
            }
        }
    }


    /*
    静默卸载

     */
    public void silentDelete(String pkgName)
    {
        PackageManager mPm = mcontext.getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
            // data. An unknown name throws NameNotFoundException, which is logged and ends the
            // method.
            PackageInfo pInfo = mPm.getPackageInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);

            if(pInfo == null) return;

            String sAppName =pInfo.applicationInfo.loadLabel(mPm).toString();
            PackageDeleteObserver deleteObserver = new PackageDeleteObserver(sAppName);
            // Deletion is asynchronous with flags 0; the outcome arrives later in
            // PackageDeleteObserver.packageDeleted, which only logs it by package name.
            mPm.deletePackage(pkgName,deleteObserver,0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "silentRemove NameNotFoundException = " + e.getMessage());
        }
    }

    /*
    卸载app时的回调

     */
     class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        private String mAppName;

        public PackageDeleteObserver(String appName) {
            this.mAppName = appName;
        }

        @Override
        public void packageDeleted(String pkgName, int returnCode){
            if (returnCode == PackageManager.DELETE_SUCCEEDED) {
                Log.i(TAG,String.format("<%s>  delete success", pkgName));
            } else {
                Log.i(TAG,String.format("<%s>  delete fail", pkgName));
            }
        }
    }


    /*
    设置静态Ip

     */
    public void setEthernetStaticIP(String ipAddr, String netmask, String gateway, String dns1, String dns2)
    {
        // All five strings go to Ethernet unvalidated; this class adds no format check.
        Ethernet.setEthAddr(mcontext,ipAddr,netmask,gateway,dns1,dns2);
    }


    /*
    获取静态IP地址

     */
    public String getEthernetStaticIP()
    {
        return Ethernet.getEthIpAddress();
    }


    /*
    获取网络模式

     */
    public  int getEthMode()
    {
        return Ethernet.getEthernetMode(mcontext);
    }

    /*
    关机

     */
    public void  shutDown(boolean confirm,String reason,boolean wait)
    {
        PowerManager pManager=(PowerManager) mcontext.getSystemService(Context.POWER_SERVICE);
        // The arguments pass straight to PowerManager.shutdown; with confirm true, the system asks
        // the user before shutting down.
        pManager.shutdown(confirm,reason,wait);
    }


    /*
    重启

     */
    public void reboot(String reason)
    {
        PowerManager pManager=(PowerManager) mcontext.getSystemService(Context.POWER_SERVICE);
        // reason is passed through unchanged; a null reason requests an ordinary reboot.
        pManager.reboot(reason);
    }


    /*
    设置系统时间

     */
    public void setTime(Calendar c) {

        // Times earlier than this fixed floor are raised to it, so a Calendar set to epoch 0 sets
        // the clock to MIN_DATE.
        final long MIN_DATE = 1194220800000L;
        long when = Math.max(c.getTimeInMillis(), MIN_DATE);

        // The time in seconds must stay below Integer.MAX_VALUE (2147483647 s, so under
        // 2147483647000 ms); later times are dropped without changing the clock or reporting
        // anything.
        if (when / 1000 < Integer.MAX_VALUE) {
            ((AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE)).setTime(when);
        }
    }


    /*
     取消或设置关机时间

     */
    public  void setPowerOffTime(Calendar calendar,int enable)
    {
        Intent mIntent;
        mIntent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
        // The same action, request code 0 and flags are used on every call, so this PendingIntent
        // matches one made by an earlier call.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mcontext, 0, mIntent,
                0);
        AlarmManager am = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
        long timeInMillis = calendar.getTimeInMillis() ;
        // Cancel always runs first, so enable 1 replaces any earlier alarm and any other value
        // only clears it. RTC alarms do not wake a sleeping device.
        am.cancel(mPendingIntent);
        if (enable == 1) {
            am.set(AlarmManager.RTC, timeInMillis, mPendingIntent);
        }
    }

    /*
    设置 开机时间

     */
    public  int setPowerOnTime( Calendar calendar, int enable)
    {
        long timeInMillis = calendar.getTimeInMillis() ;
        // Converts the Calendar to epoch milliseconds and returns hyzn_2's int unchanged.
        return hyzn_2.setPowerOnTime(timeInMillis,enable);
    }


    /*
    控制系统看门狗

     */
    public  int watchDogEnable(int flag, int second)
    {
        // flag and second go to hyzn_2 unchecked; feedWatchDog forwards to the same helper with no
        // arguments.
        return hyzn_2.WatchDogEnable(flag,second);
    }


    /*
    喂狗

     */
    public  int feedWatchDog( )
    {
        return hyzn_2.FeedWatchDog();
    }


    /*
    获得系统有线网卡Mac地址

     */
    public String GetEthMacAddress()
    {
        return Ethernet.getEthMacAddress(mcontext);
    }


    /*
    获得系统wifi网卡Mac地址

     */
    public String GetWifiMacAddress()
    {
        return Ethernet.getWifiMacAddress(mcontext);
    }


    /*
    获取以太网信息

     */
    public EthernetInfo GetEthernetInfo()
    {
        return Ethernet.getEthernetInfo(mcontext);
    }


    /*
    设置以太网信息

     */
    public void SetEthernetInfo(EthernetInfo ethernetInfo)
    {
        Ethernet.setEthernetInfo(mcontext,ethernetInfo);
    }

    /*
    设置以太网DHCP

     */
    public void SetEthernetDhcp()
    {
        Ethernet.setEthernetDhcp(mcontext);
    }


    /*
    禁用，启用以太网

     */
    public void SetEthernetEnable(boolean enable)
    {
        int value = 0;
        if (enable == true)
            value = 1;
        // true maps to 1 and false to 0 in the ethernet_on System setting; unlike switchNavBar,
        // nothing is read back and no result is returned.
        Settings.System.putInt(mcontext.getContentResolver(),"ethernet_on",
               value );
    }


    /*
    使能，禁用 4G网络

     */
    public void Set4gEnable(boolean enable)
    {
        Ethernet.set4gEnable(mcontext,enable);
    }


    /*
    以太网接口连接状态
     */
    public int GetEthConnectState()
    {
        return Ethernet.getEthConnectState(mcontext);
    }

    /*
    4G数据连接状态

     */
    public int Get4GDataState()
    {
        return Ethernet.get4GDataState(mcontext);
    }


    /*
    取后台日志到指定文件

     */
    public void getAndroidLogcat(String filePath)
    {
        LogSave.saveLog(filePath);
    }
}
