/*
 * Request body that names the dictionary types to fetch, as a list of strings after the shared
 * header fields.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

/** Body of LoginService.getDict: the dictionary types wanted (all when null). */
public class RequireDictHttpExchangeUpEntity extends HttpExchangeEntityBase {
    /**
     * An empty list is stored as passed and is not turned into null.
     */
    List<String> types;

    /**
     * The no-argument constructor leaves types at its default, so the request asks for no filter.
     */
    public RequireDictHttpExchangeUpEntity() {
    }

    public RequireDictHttpExchangeUpEntity(String uuid, int type, String version, String token, List<String> types) {
        super(uuid, type, version, token);
        this.types = types;
    }

    public List<String> getTypes() {
        return types;
    }
}
