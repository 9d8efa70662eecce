/*
 * Wraps a list of meals in the shared envelope for upload. The no-argument constructor leaves
 * content null, and getContent returns the same list that was passed in.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.Meal;

/** Body of MealService.createOrUpdateMeal: the meals in content. */
public class MealUpEntity extends HttpExchangeEntityBase {
    List<Meal> content;

    public MealUpEntity() {
    }

    public MealUpEntity(String uuid, int type, String version, String token, List<Meal> content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    public List<Meal> getContent() {
        return content;
    }
}
