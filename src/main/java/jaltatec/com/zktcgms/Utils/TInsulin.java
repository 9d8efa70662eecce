/*
 * Up to four insulin doses plus a time, filed as type 2.
 */
package jaltatec.com.zktcgms.Utils;

class TInsulin {
    public TMDose ind0;
    public TMDose ind1;
    public TMDose ind2;
    public TMDose ind3;
    public TTime time;
}
