/*
 * Slot with feel, time and value; handleUnderstandResult builds no entity from it.
 */
package jaltatec.com.zktcgms.Utils;

class TXuehong {
    public String feel;
    public TTime time;
    public String value;
}
