/*
 * Result codes shared by models: success zero, errors negative.
 */
package jaltatec.com.zktcgms.models;

public interface ZionModel {
    int ZION_NET_ERROR = -1;
    int ZION_OTHER = -2;
    int ZION_SUCCESS = 0;
}
