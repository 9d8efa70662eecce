/*
 * Groups a height slot, a weight slot and a time slot.
 */
package jaltatec.com.zktcgms.Utils;

class THeightWeight {
    public THeight height;
    public TTime time;
    public TWeight weight;
}
