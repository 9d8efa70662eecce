package jaltatec.com.zktcgms.entities.httpEntities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Reply of the CGM/reference pushes: content = duids the server accepted. */
public class DuidListExchangeEntity extends HttpExchangeEntityBase {
    List<String> content;

    public List<String> getContent() {
        return content;
    }

    /**
     * Runs an upload; on a successful reply sets isSend = true for the rows sent (only the listed
     * ones when the reply is a DuidListExchangeEntity with content). Only that column is written,
     * so other fields edited while the call was running are kept, but such an edit is then marked
     * sent too (Sport and Meal compare the row before marking it).
     */
    public static <X> void markSentOnSuccess(Call<? extends HttpExchangeEntityBase> call, Dao<X, String> dao, List<String> duids) {
        enqueue(call, dao, duids);
    }

    private static <T extends HttpExchangeEntityBase, X> void enqueue(Call<T> call, final Dao<X, String> dao, final List<String> duids) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                T body = response.body();
                if (body == null || !body.getSuccess()) {
                    AppConfigUtil.log_d("wy", "上传失败：" + (body == null ? response.code() : body.getError().getDescription()));
                    return;
                }
                List<String> ids = duids;
                if (body instanceof DuidListExchangeEntity && ((DuidListExchangeEntity) body).content != null)
                    ids = ((DuidListExchangeEntity) body).content;
                if (ids.isEmpty()) return;
                try {
                    UpdateBuilder<X, String> ub = dao.updateBuilder();
                    ub.updateColumnValue("isSend", true).where().in("duid", ids);
                    ub.update();
                } catch (SQLException e) {
                    AppConfigUtil.log_d("wy", "isSend: " + e);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                AppConfigUtil.log_d("wy", "上传失败：" + t);
            }
        });
    }
}
