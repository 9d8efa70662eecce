/*
 * Slot with feel, shijiandian, time and value; no entity is built from it.
 */
package jaltatec.com.zktcgms.Utils;

class TXuetang {
    public String feel;
    public String shijiandian;
    public TTime time;
    public String value;
}
