/*
 * A single food slot holding a name, amount text and unit.
 */
package jaltatec.com.zktcgms.Utils;

class TFood extends TFoodBase {
    public String meter;
    public String name;

    public String value;
}
