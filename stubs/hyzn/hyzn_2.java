/*
 * Stand-in for the board's native bridge (boot partition, power-on timer, watchdog). On the
 * board the real class talks to the hardware; this one keeps its state in memory so that
 * CustomAPI runs under Robolectric. It is left out of the packaged jar.
 */
package hyzn;

public class hyzn_2 {
    private static final byte[] bootArea = new byte[4 * 1024 * 1024];
    private static long powerOnTime;
    private static boolean watchDogOn;
    private static int watchDogSeconds;

    private static boolean fits(byte[] array, int len, int offset) {
        return array != null && len >= 0 && offset >= 0 && len <= array.length
                && offset <= bootArea.length - len;
    }

    public static int writeDataToMmcBoot(byte[] data, int len, int offset) {
        if (!fits(data, len, offset)) return -1;
        System.arraycopy(data, 0, bootArea, offset, len);
        return len;
    }

    public static int readDataFromMmcBoot(byte[] buffer, int len, int offset) {
        if (!fits(buffer, len, offset)) return -1;
        System.arraycopy(bootArea, offset, buffer, 0, len);
        return len;
    }

    public static int setPowerOnTime(long millis, int enable) {
        powerOnTime = enable == 1 ? millis : 0;
        return 0;
    }

    public static int WatchDogEnable(int flag, int seconds) {
        watchDogOn = flag == 1;
        watchDogSeconds = watchDogOn ? seconds : 0;
        return 0;
    }

    public static int FeedWatchDog() {
        return watchDogOn ? 0 : -1;
    }
}
