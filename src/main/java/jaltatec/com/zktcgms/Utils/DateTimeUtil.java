package jaltatec.com.zktcgms.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date formatting and "yyyy-MM-dd" string helpers, all in the default time zone. */
public final class DateTimeUtil {
    private DateTimeUtil() {
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    public static String getyyyyMMddHHmm(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    public static String getyyyyMMdd(long time) {
        return format("yyyy-MM-dd", time);
    }

    public static String getHHmmFromTime(long time) {
        return format("HH:mm", time);
    }

    /** Millis of a "yyyy-MM-dd HH:mm:ss" string; 0 when it does not parse. */
    public static long parseTimeFromyyyyMMddHHmmss(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            AppConfigUtil.log_d("wy", "parseTimeFromyyyyMMddHHmmss: bad time " + time);
            return 0;
        }
    }

    /** "X天Y小时Z分钟" from start to end (end null = now); "" without a start. */
    public static String getDuration(Date start, Date end) {
        if (start == null) return "";
        long minutes = Math.max(0, ((end == null ? System.currentTimeMillis() : end.getTime()) - start.getTime()) / 60000);
        return minutes / 1440 + "天" + minutes % 1440 / 60 + "小时" + minutes % 60 + "分钟";
    }

    /** {year, month (1-based), day} of "yyyy-MM-dd" (a time part may follow); 1970-01-01 if unreadable. */
    private static int[] ymd(String date) {
        try {
            String[] p = date.trim().split("\\D+");
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
        } catch (RuntimeException e) {
            return new int[]{1970, 1, 1};
        }
    }

    public static int getYearFromYYYYMMDD(String date) {
        return ymd(date)[0];
    }

    public static int getMonthFromYYYYMMDD(String date) {
        return ymd(date)[1];
    }

    public static int getDateFromYYYYMMDD(String date) {
        return ymd(date)[2];
    }

    /** Negative, zero or positive as date a is before, on or after date b. */
    public static int comareYYYYMMDDs(String a, String b) {
        int[] x = ymd(a), y = ymd(b);
        return Integer.compare(x[0] * 10000 + x[1] * 100 + x[2], y[0] * 10000 + y[1] * 100 + y[2]);
    }
}
