/*
 * Wraps the slots, and a null semantic makes handleUnderstandResult return null.
 */
package jaltatec.com.zktcgms.Utils;

class TSemantic {
    public TSlots slots;
}
