package jaltatec.com.zktcgms.entities.httpEntities;

/** Response of POST /users/veri_code/create/. Only success and error are read. */
public class RequireVCodeHttpExchangeDownEntity extends HttpExchangeEntityBase {
}
