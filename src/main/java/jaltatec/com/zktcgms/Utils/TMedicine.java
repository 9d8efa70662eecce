/*
 * Up to five medicine doses plus a time, filed as type 1.
 */
package jaltatec.com.zktcgms.Utils;

class TMedicine {
    public TMDose md0;
    public TMDose md1;
    public TMDose md2;
    public TMDose md3;
    public TMDose md4;
    public TTime time;
}
