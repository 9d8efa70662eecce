/*
 * Slot with diya, gaoya, xinlv, feel and time; no entity is built from it.
 */
package jaltatec.com.zktcgms.Utils;

class TXueya {
    public String diya;
    public String feel;
    public String gaoya;
    public TTime time;
    public String xinlv;
}
