/*
 * One meal item: name, amount text and a unit that getGramsFrom scales.
 */
package jaltatec.com.zktcgms.Utils;

class TMealSet {
    public String meter;
    public String name;
    public String value;
}
