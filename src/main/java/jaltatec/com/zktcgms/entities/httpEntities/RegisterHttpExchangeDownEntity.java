package jaltatec.com.zktcgms.entities.httpEntities;

/** Response of POST /users/register/. Only success and error are read. */
public class RegisterHttpExchangeDownEntity extends HttpExchangeEntityBase {
}
