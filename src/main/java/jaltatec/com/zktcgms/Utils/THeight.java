/*
 * Height slot of a parsed result, with three parts held as text.
 */
package jaltatec.com.zktcgms.Utils;

class THeight {
    public String cm;
    public String dm;
    public String m;
}
