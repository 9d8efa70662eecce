/*
 * Weight slot with two amount parts, held as text.
 */
package jaltatec.com.zktcgms.Utils;

class TWeight {
    public String halfkg;
    public String kg;
}
