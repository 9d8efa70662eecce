// Stands in for the vendor's USB/JNI reader library for the FreeStyle Libre reader (testjni.fsl),
// which no registry serves. A reader counts as attached when the SharedPreferences "zion_config"
// boolean "libre_reader_attached" is true (a run or a test sets it); it then serves made-up but
// stable readings (seeded from the serial): the current sensor's last 5 days and, after a 2-day gap,
// the last day of the sensor before it.
package testjni.fsl;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class UsbHelper {
    private static final long SEED = 20170101L;
    private static final int DAYS = 5, GAP_DAYS = 2, OLD_DAYS = 1;

    private static final long DAY = 24 * 3600 * 1000L;
    private final long now;
    private boolean open;

    public UsbHelper(Context context) {
        boolean attached = context.getSharedPreferences("zion_config", Context.MODE_PRIVATE)
                .getBoolean("libre_reader_attached", false);
        if (!attached) throw new IllegalStateException("no reader attached");
        // readings end at the last full quarter hour
        now = System.currentTimeMillis() / (15 * 60000L) * (15 * 60000L);
    }

    public int getDeviceHandle() {
        return 1;
    }

    public String getDeviceName() {
        return "/dev/bus/usb/001/002";
    }

    public void initialize(int handle, String usbfs) {
        open = true;
    }

    public void deviceExit() {
        open = false;
    }

    public String getDeviceSn() {
        check();
        return String.format(Locale.US, "JGMA%06d", SEED % 1000000);
    }

    /** Historic (auto) readings every 15 minutes; glucose in column 13. */
    public int getAutoData(List<String> out, int len) {
        return rows(out, len, 15, 13, 1);
    }

    /** Scanned (manual) readings every 8 hours; glucose in column 12. Indexes start at 100000 so
     * they never equal an auto index (the app keys a reading by record id + index). */
    public int getManualData(List<String> out, int len) {
        return rows(out, len, 8 * 60, 12, 100000);
    }

    /**
     * CSV rows "index,type,month,day,year-2000,hour,minute,0,...,glucose mg/dL,...", oldest first;
     * -99 (and nothing added) when {@code len} is below their total length, else the row count.
     */
    private int rows(List<String> out, int len, int stepMinutes, int valueColumn, int firstIndex) {
        check();
        Random random = new Random(SEED + stepMinutes);
        int n = (DAYS + GAP_DAYS + OLD_DAYS) * 24 * 60 / stepMinutes + 1;
        List<String> rows = new java.util.ArrayList<>();
        int total = 0;
        Calendar c = Calendar.getInstance();
        double level = 120;
        for (int i = 0; i < n; i++) {
            long age = (long) (n - 1 - i) * stepMinutes * 60000L;
            if (age > DAYS * DAY && age < (DAYS + GAP_DAYS) * DAY) continue;
            c.setTimeInMillis(now - age);
            level = Math.max(50, Math.min(280, level + random.nextGaussian() * 6 + (120 - level) * 0.05));
            String[] cols = new String[15];
            java.util.Arrays.fill(cols, "0");
            cols[0] = String.valueOf(firstIndex + i);
            cols[1] = valueColumn == 13 ? "0" : "1";
            cols[2] = String.valueOf(c.get(Calendar.MONTH) + 1);
            cols[3] = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            cols[4] = String.valueOf(c.get(Calendar.YEAR) - 2000);
            cols[5] = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
            cols[6] = String.valueOf(c.get(Calendar.MINUTE));
            cols[valueColumn] = String.valueOf(Math.round(level));
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < cols.length; k++) sb.append(k == 0 ? "" : ",").append(cols[k]);
            rows.add(sb.toString());
            total += sb.length();
        }
        if (len < total) return -99;
        out.addAll(rows);
        return rows.size();
    }

    private void check() {
        if (!open) throw new IllegalStateException("reader not initialized");
    }
}
