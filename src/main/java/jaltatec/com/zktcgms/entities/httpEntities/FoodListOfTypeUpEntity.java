/*
 * Adds a food_type string to the shared envelope to ask for the foods of one type. The no-argument
 * constructor leaves food_type null, and getFood_type returns it as stored.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of MealService.getFoodOfSpecificType. */
public class FoodListOfTypeUpEntity extends HttpExchangeEntityBase {
    String food_type;

    public FoodListOfTypeUpEntity() {
    }

    public FoodListOfTypeUpEntity(String uuid, int type, String version, String token, String food_type) {
        super(uuid, type, version, token);
        this.food_type = food_type;
    }

    public String getFood_type() {
        return food_type;
    }
}
