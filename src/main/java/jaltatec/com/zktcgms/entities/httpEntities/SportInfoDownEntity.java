package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.SportType;

/** Response of POST /sport/api/get_info: the sport types. */
public class SportInfoDownEntity extends HttpExchangeEntityBase {
    List<SportType> content;

    public List<SportType> getContent() {
        return content;
    }
}
