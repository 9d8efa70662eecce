/*
 * Sport slot with intensity flags, duration parts and a time, all optional.
 */
package jaltatec.com.zktcgms.Utils;

class TSport {
    public String heavy;
    public TSport_Length length;
    public String light;
    public String neutral;
    public String other;
    public TTime time;
}
