package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.Examine;

/** Reply of /examine/api/event/download/: content = the user's exams. */
public class ExamineListEntity extends HttpExchangeEntityBase {
    List<Examine> content;

    public List<Examine> getContent() {
        return content;
    }
}
