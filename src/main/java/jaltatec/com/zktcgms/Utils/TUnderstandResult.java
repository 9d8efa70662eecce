/*
 * Root object that Gson builds from the JSON; text is logged when semantic is null.
 */
package jaltatec.com.zktcgms.Utils;

class TUnderstandResult {
    public int rc;
    public String text;
    public TSemantic semantic;
}
