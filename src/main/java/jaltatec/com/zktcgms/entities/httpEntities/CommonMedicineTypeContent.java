package jaltatec.com.zktcgms.entities.httpEntities;

/** Medicine category asked for: 1 oral medicine, 2 insulin, 3 other. */
public class CommonMedicineTypeContent {
    int type;

    public CommonMedicineTypeContent(int type) {
        this.type = type;
    }
}
