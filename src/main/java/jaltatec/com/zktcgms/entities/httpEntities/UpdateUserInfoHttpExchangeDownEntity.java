package jaltatec.com.zktcgms.entities.httpEntities;

/** Response of POST /users/info/push/. Only success and error are read. */
public class UpdateUserInfoHttpExchangeDownEntity extends HttpExchangeEntityBase {
}
