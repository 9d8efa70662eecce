/*
 * Duration parts that are summed into minutes: hour 1 plus halfhour gives 90.
 */
package jaltatec.com.zktcgms.Utils;

class TSport_Length {
    public String halfhour;
    public String hour;
    public String minute;
}
