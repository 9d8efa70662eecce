package jaltatec.com.zktcgms.Listeners;

import jaltatec.com.zktcgms.entities.httpEntities.ZionError;

/** Receives model results; the code tells the operation and outcome apart (see ZionModel). */
public interface OnMessageListener {
    void onReceiveMessage(ZionError event);
}
