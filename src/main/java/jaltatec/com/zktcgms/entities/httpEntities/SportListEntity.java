/*
 * Wraps the returned sport records in content, beside the fields inherited from the shared base.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.Sport;

/** Response of SportService.getSportFromTo. */
public class SportListEntity extends HttpExchangeEntityBase {
    List<Sport> content;

    public List<Sport> getContent() {
        return content;
    }
}
