package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.DictItem;

/** Response of MealService.getFoodType: food types as dictionary items (key = food_type, value = name). */
public class FoodTypeDownEntity extends HttpExchangeEntityBase {
    List<DictItem> content;

    public List<DictItem> getContent() {
        return content;
    }
}
