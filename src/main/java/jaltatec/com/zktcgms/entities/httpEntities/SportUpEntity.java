/*
 * Request body that carries a list of sport records to the server, with one shape shared by saving
 * and deleting.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.Sport;

/** Body of SportService.createOrUpdateSport / deleteSport: the sports in content. */
public class SportUpEntity extends HttpExchangeEntityBase {
    List<Sport> content;

    /**
     * Leaves content null. The other constructor sets it along with the header.
     */
    public SportUpEntity() {
    }

    public SportUpEntity(String uuid, int type, String version, String token, List<Sport> content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    public List<Sport> getContent() {
        return content;
    }
}
