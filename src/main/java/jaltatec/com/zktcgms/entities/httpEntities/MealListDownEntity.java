/*
 * Holds the meals returned for a requested time range; content stays null until a reply fills it.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.Meal;

/** Response of MealService.getMealFromTo. */
public class MealListDownEntity extends HttpExchangeEntityBase {
    List<Meal> content;

    public List<Meal> getContent() {
        return content;
    }
}
