/*
 * Presenter contract with one call that requests a device list.
 */
package jaltatec.com.zktcgms.presenters;

public interface DeviceScanPresenter {
    void getDeviceList();
}
