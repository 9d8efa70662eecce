package jaltatec.com.zktcgms.bluetooth.entities;

/**
 * A command to the CGM transmitter (the app's own protocol). Written to the transmitter's write
 * characteristic as 5 bytes, numbers big-endian, unsigned 16 bit:
 * <pre>
 *   [cmd, count hi, count lo, from hi, from lo]
 * </pre>
 * cmd: 0x01 stop monitor, 0x02 start monitor, 0x03 monitor status, 0x04 ask count (AC: number of
 * readings stored and voltage), 0x05 ask data from index (NDFI: count readings starting at from).
 * Commands other than NDFI send count = from = 0. The transmitter answers each command with one
 * notification on its notify characteristic, starting with the command byte:
 * <pre>
 *   stop   [0x01]
 *   start  [0x02]                                    a new session: its readings count from 1
 *   status [0x03, 1 monitoring | 0 not]
 *   AC     [0x04, count hi, count lo, mV hi, mV lo]   readings of the session, battery voltage
 *   NDFI   [0x05, (index hi, index lo, glucose hi, glucose lo) per reading]
 * </pre>
 * A session measures one reading every {@link #READING_INTERVAL_MS} from its start; reading
 * {@code index} is taken at start + index * interval; glucose in 0.1 mmol/L. An NDFI reply holds at
 * most 100 readings and only those the transmitter has; the next pull asks for the rest.
 */
public class RequestBean {
    public static final byte CMD_STOP_MONITOR = 0x01;
    public static final byte CMD_START_MONITOR = 0x02;
    public static final byte CMD_MONITOR_STATUS = 0x03;
    public static final byte CMD_AC = 0x04;
    public static final byte CMD_NDFI = 0x05;
    public static final long READING_INTERVAL_MS = 3 * 60 * 1000L;

    public static final RequestBean STOP_MONITOR = new RequestBean(CMD_STOP_MONITOR, 0, 0);
    public static final RequestBean START_MONITOR = new RequestBean(CMD_START_MONITOR, 0, 0);
    public static final RequestBean MONITOR_STATUS = new RequestBean(CMD_MONITOR_STATUS, 0, 0);
    public static final RequestBean AC = new RequestBean(CMD_AC, 0, 0);

    private final byte cmd;
    private final int count;
    private final int from;

    public RequestBean(byte cmd, int count, int from) {
        this.cmd = cmd;
        this.count = count;
        this.from = from;
    }

    /** Asks for {@code count} readings starting at data index {@code from}. */
    public static RequestBean getNDFI(int count, int from) {
        return new RequestBean(CMD_NDFI, count, from);
    }

    public byte getCmd() {
        return cmd;
    }

    public int getCount() {
        return count;
    }

    public int getFrom() {
        return from;
    }

    public byte[] toBytes() {
        return new byte[]{cmd, (byte) (count >> 8), (byte) count, (byte) (from >> 8), (byte) from};
    }

    @Override
    public String toString() {
        return "RequestBean{cmd=" + cmd + ", count=" + count + ", from=" + from + "}";
    }
}
