package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of MealService.uploadQueryResult: the text searched and the food chosen from the results. */
public class QueryFoodResultUpEntity extends HttpExchangeEntityBase {
    String food_name;
    String food_duid;

    public QueryFoodResultUpEntity() {
    }

    public QueryFoodResultUpEntity(String uuid, int type, String version, String token, String food_name, String food_duid) {
        super(uuid, type, version, token);
        this.food_name = food_name;
        this.food_duid = food_duid;
    }

    public String getFood_name() {
        return food_name;
    }

    public String getFood_duid() {
        return food_duid;
    }
}
