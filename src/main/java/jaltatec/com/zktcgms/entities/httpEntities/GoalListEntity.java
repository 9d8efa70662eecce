/*
 * Receives glucose targets as a list of Goal entries, each holding the low and high bounds for
 * fasting and after meals.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

/** Response of POST /api/managegoal/query: the user's glucose targets (mmol/L). */
public class GoalListEntity extends HttpExchangeEntityBase {
    List<Goal> content;

    public List<Goal> getContent() {
        return content;
    }

    /**
     * A bound absent from the reply stays null, and unboxing a null Double throws
     * NullPointerException.
     */
    public static class Goal {
        public Double fasting_low;
        public Double fasting_high;
        public Double after_meal_low;
        public Double after_meal_high;
    }
}
