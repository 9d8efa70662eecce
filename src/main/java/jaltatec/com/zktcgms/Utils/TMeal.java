/*
 * Up to five meal sets, and null sets are skipped when items are built.
 */
package jaltatec.com.zktcgms.Utils;

class TMeal extends TFoodBase {
    public TMealSet fs0;
    public TMealSet fs1;
    public TMealSet fs2;
    public TMealSet fs3;
    public TMealSet fs4;
}
