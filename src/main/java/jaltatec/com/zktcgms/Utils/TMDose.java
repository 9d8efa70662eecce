/*
 * One dose as text: name, amount (digits or Chinese numerals), unit.
 */
package jaltatec.com.zktcgms.Utils;

class TMDose {
    public String amount;
    public String meter;
    public String name;
}
