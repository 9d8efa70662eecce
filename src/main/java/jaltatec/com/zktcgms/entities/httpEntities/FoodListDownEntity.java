package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.MealItem;

/** Foods found by type or name; each is a MealItem without weight (nutrients per 100 g). */
public class FoodListDownEntity extends HttpExchangeEntityBase {
    List<MealItem> content;

    public List<MealItem> getContent() {
        return content;
    }
}
