package jaltatec.com.zktcgms.entities;

import java.util.List;

/**
 * Medicine catalogue of one type for the two-wheel picker (category, then medicine).
 * JSON: {"categories":[{"name":"双胍类","medicines":[{Medicine}, ...]}, ...]}
 */
public class MedicineHierarchy {
    List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    public static class Category {
        String name;
        List<Medicine> medicines;

        public String getName() {
            return name;
        }

        public List<Medicine> getMedicines() {
            return medicines;
        }
    }
}
