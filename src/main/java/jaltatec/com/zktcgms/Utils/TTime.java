/*
 * Optional time parts as text; getLongFromTTime sets only the non-null ones onto the current time.
 */
package jaltatec.com.zktcgms.Utils;

class TTime {
    public String am;
    public String day;
    public String dayb4yesterday;
    public String halfhour;
    public String hour;
    public String minute;
    public String month;
    public String pm;
    public String today;
    public String year;
    public String yesterday;
}
