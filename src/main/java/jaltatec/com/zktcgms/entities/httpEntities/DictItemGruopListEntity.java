package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.DictItem;

/** Response of LoginService.getDictNew: dictionary items grouped by type. */
public class DictItemGruopListEntity extends HttpExchangeEntityBase {
    List<Group> content;

    public List<Group> getContent() {
        return content;
    }

    public static class Group {
        String type;
        List<DictItem> items;

        public String getType() {
            return type;
        }

        /** The group's items, each tagged with the group's type. */
        public List<DictItem> getItems() {
            if (items != null) {
                for (DictItem item : items) {
                    if (item.getType() == null) item.setType(type);
                }
            }
            return items;
        }
    }
}
