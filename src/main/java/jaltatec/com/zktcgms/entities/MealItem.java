/*
 * Describes one food in a meal and works out its energy from the per-100 g figures; items are
 * serialized into the Meal row.
 */
package jaltatec.com.zktcgms.entities;

import java.io.Serializable;

/** One food line of a meal: weight in grams; energy (kcal) and nutrients (g) are per 100 g. */
public class MealItem implements Serializable {
    /**
     * Fixed, so meals already stored stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;
    private String food_duid;
    private String food_name;
    private Double food_weight;
    private Double energy;
    private Double carb;
    private Double protein;
    private Double fiber;
    private Double fat;

    public MealItem() {
    }

    public MealItem(String food_duid, String food_name, Double food_weight) {
        this.food_duid = food_duid;
        this.food_name = food_name;
        this.food_weight = food_weight;
    }

    public String getFood_duid() {
        return food_duid;
    }

    public String getFood_name() {
        return food_name;
    }

    public Double getFood_weight() {
        return food_weight;
    }

    public void setFood_weight(Double food_weight) {
        this.food_weight = food_weight;
    }

    public Double getEnergy() {
        return energy;
    }

    public Double getCarb() {
        return carb;
    }

    public Double getProtein() {
        return protein;
    }

    public Double getFiber() {
        return fiber;
    }

    public Double getFat() {
        return fat;
    }

    /** Energy of this item's weight (kcal), or null when energy or weight is unknown. */
    public Double getMealItemEnergy() {
        // Example: energy 250 and food_weight 40 give 250 × 40 / 100 = 100 kcal.
        return energy == null || food_weight == null ? null : energy * food_weight / 100;
    }

    boolean sameAs(MealItem o) {
        // Only the food id, name and weight count here, so Meal.equalTo ignores nutrient values
        // when it checks for edits.
        return o != null && Sport.same(food_duid, o.food_duid) && Sport.same(food_name, o.food_name)
                && Sport.same(food_weight, o.food_weight);
    }
}
