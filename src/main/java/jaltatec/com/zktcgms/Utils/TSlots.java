/*
 * Slots that Gson may fill; handleUnderstandResult reads only fuyao, insulin, meal, yinshi and
 * sport.
 */
package jaltatec.com.zktcgms.Utils;

class TSlots {
    public TMedicine fuyao;
    public THeightWeight heightweight;
    public TInsulin insulin;
    public TMeal meal;
    public TSport sport;
    public TXuehong xuehongdanbai;
    public TXuetang xuetang;
    public TXueya xueya;
    public TFood yinshi;
}
