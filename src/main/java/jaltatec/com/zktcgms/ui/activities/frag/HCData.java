package jaltatec.com.zktcgms.ui.activities.frag;

class HCData {

	public HCData() {
	}

	public HCData(long x, double y){
		this.x = x;
		this.y = y;
	}

	/// <summary>
	/// 当前血糖对应的时间点
	/// </summary>
	long x;
	/// <summary>
	/// 当前血糖值
	/// </summary>
	double y;
}
