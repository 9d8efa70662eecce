/*
 * Holds one chart point: a time x and a glucose value y.
 */
package jaltatec.com.zktcgms.ui.activities.frag;

class HCData {

	public HCData() {
	}

	public HCData(long x, double y){
		this.x = x;
		this.y = y;
	}

	/** 当前血糖对应的时间点 */
	long x;
	/** 当前血糖值 */
	double y;
}
