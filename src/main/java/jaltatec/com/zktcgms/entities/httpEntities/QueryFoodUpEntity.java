/*
 * Adds the food_name search text to the shared envelope. The no-argument constructor leaves
 * food_name null, and getFood_name returns the text unchanged.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of MealService.queryFoodFromName. */
public class QueryFoodUpEntity extends HttpExchangeEntityBase {
    String food_name;

    public QueryFoodUpEntity() {
    }

    public QueryFoodUpEntity(String uuid, int type, String version, String token, String food_name) {
        super(uuid, type, version, token);
        this.food_name = food_name;
    }

    public String getFood_name() {
        return food_name;
    }
}
