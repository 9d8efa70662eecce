/*
 * Pairs the detail screen's view and presenter roles: the presenter pushes text, confirmation
 * dialogs and button visibility into the view, and the view forwards stop and restart actions and
 * stores a renewed record through the presenter.
 */
package jaltatec.com.zktcgms.ui.activities.deviceDetail;

import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.ui.BasePresenter;
import jaltatec.com.zktcgms.ui.BaseView;

public interface DeviceDetailContract {
    interface view extends BaseView<presenter>{
        void showTransmiterNumber(String transmiterNumber);
        void showBindingTime(String bindingTime);
        void showBindingDuration(String bindingDuration);
        void showCGMNumber(String cgmNumber);
        void showEndingView(MoniteringRecord moniteringRecord);
        void setVoltage(String voltage);
        void setMonitorStatus(String status);
        void showRestartView(boolean canStartMonitering);
        void showRestarting(MoniteringRecord moniteringRecord);
    }

    interface presenter extends BasePresenter{
        void stopMonitering();
        void setVoltage(String voltage);
        void setMonitorStatus(String monitorStatus);
        void restartMonitering();
        /**
         * Holds the record the view prepares when restarting; the activity reads it when the start
         * event arrives.
         */
        MoniteringRecord getRenewMonitorRecord();
        void setRenewMonitorRecord(MoniteringRecord moniteringRecord);
    }
}
