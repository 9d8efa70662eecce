/*
 * Holds the type and time shared by both kinds of meal slot.
 */
package jaltatec.com.zktcgms.Utils;

class TFoodBase {
    public String type;
    public TTime time;
}
