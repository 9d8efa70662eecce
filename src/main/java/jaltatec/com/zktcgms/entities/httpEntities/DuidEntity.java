package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

/** Body of MealService.deleteMeal: the duids of the records to delete. */
public class DuidEntity extends HttpExchangeEntityBase {
    List<String> duids;

    public DuidEntity() {
    }

    public DuidEntity(String uuid, int type, String version, String token, List<String> duids) {
        super(uuid, type, version, token);
        this.duids = duids;
    }

    public List<String> getDuids() {
        return duids;
    }
}
