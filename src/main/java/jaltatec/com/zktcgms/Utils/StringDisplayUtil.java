/*
 * Formats numbers as display text with a chosen number of decimals, shows near-whole values as
 * integers, and shows a placeholder for null.
 */
package jaltatec.com.zktcgms.Utils;

public class StringDisplayUtil {
    public static final int PRECISE = 1;

    /**
     * Builds a pattern such as "%.2f" when toPrecise is 2, so 3.14159 gives "3.14".
     */
    public static String precise(int toPrecise, double num){
        return String.format("%."+toPrecise+"f", num);
    }

    public static String precise(Double num){
        if(num!=null) {
            // Shows one decimal only when the fraction exceeds 0.01 in size: 5.5 gives "5.5", -5.5
            // gives "-5.5", 5.004 gives "5". Null gives "-".
            if(Math.abs(num - num.intValue())>0.01)
                return String.format("%.1f", num);
            else
                return String.valueOf(num.intValue());
        }
        return "-";
    }

    /**
     * Always keeps one decimal, so 5.0 gives "5.0" where precise gives "5".
     */
    public static String preciseWithDotZero(Double num){
        if(num!=null) {
            return String.format("%.1f", num);
        }
        return "-";
    }

    /**
     * Applies the same test in float arithmetic, and null gives "_".
     */
    public static String precise(Float num){
        if(num!=null) {
            if(Math.abs(num - num.intValue())>0.01)
                return String.format("%.1f", num);
            else
                return String.valueOf(num.intValue());
        }
        return "_";
    }

    public static String precise(String num){
        return num;
    }
}
