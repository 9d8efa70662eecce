/*
 * Holds one food name string for an entry in a meal structure list.
 */
package jaltatec.com.zktcgms.Utils;

class TMealStructureSet {
    public String food_name;
}
