package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.LabCheckGroup;

/** Reply of /examine/api/item/download/: content = all lab check groups, each with its items. */
public class LabCheckGroupListEntity extends HttpExchangeEntityBase {
    List<LabCheckGroup> content;

    public List<LabCheckGroup> getContent() {
        return content;
    }
}
