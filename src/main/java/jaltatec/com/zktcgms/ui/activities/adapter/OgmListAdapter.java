/*
 * Lists Libre records as rows showing a start and end time, and lets each row open its report in a
 * web view or download it as a PDF. Binding shows times to the minute. A record with no end time
 * is shown, and also requested, with an end fifteen days after its start. A download sends an
 * asynchronous Retrofit call and shows the one progress dialog the adapter keeps. A successful
 * reply is streamed to a file named from the two dates, and a toast reports the outcome. The
 * adapter keeps the list it is given rather than a copy, so getItemCount and every click read that
 * same list.
 */
package jaltatec.com.zktcgms.ui.activities.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.FileUtil;
import jaltatec.com.zktcgms.entities.libre.LibreRecord;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.WebviewLandscopeActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OgmListAdapter extends RecyclerView.Adapter<OgmListAdapter.ViewHolder> {
    private Context mContext;
    private List<LibreRecord> mRecords;
    private LayoutInflater mLayoutInflater;
    /**
     * Null until the first download; after that the same dialog is retitled and shown again, so
     * there is never more than one per adapter.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Minute precision for the row text only; the download request and the file name each build
     * their own format.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public OgmListAdapter(Context context, List<LibreRecord> records) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mRecords = records;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = mLayoutInflater.inflate(R.layout.item_ogm_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final LibreRecord record = mRecords.get(position);
        holder.mOgmTitleView.setText("起止时间");
        holder.mOgmFromView.setText(record.getStartTime() != null ? sdf.format(record.getStartTime()) : "");
        Date endTime = record.getEndTime();

        // Without an end time, show the start time plus 15 days; without either, nothing
        if (record.getEndTime() == null && record.getStartTime() != null){
            endTime = new Date(record.getStartTime().getTime() + 15L * 24 * 3600 * 1000);
        }

        holder.mOgmToView.setText(endTime != null ? sdf.format(endTime) : "");

        // The position is captured at bind time, and the record is looked up again when the click
        // happens; its recordId becomes the web view's OGM_ID extra.
        holder.mViewReportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(new Intent(mContext, WebviewLandscopeActivity.class).putExtra(WebviewLandscopeActivity.OGM_ID, mRecords.get(position).recordId));
            }
        });
        holder.mDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downFile(mRecords.get(position));
            }
        });
    }

    /**
     * 下载报告
     */
    private void downFile(final LibreRecord record) {
        // The toast and the progress dialog appear at once, before the request is even built; each
        // path through the callback later hides the dialog.
        Toast.makeText(mContext, "下载开始", Toast.LENGTH_LONG).show();
        showProcess(true, "下载报告");
        AppConfigUtil.log_d("wy", "report id = " + record.getRecordId());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Each request carries the user id, a fresh UUID, the token, the app version and
        // "android". It then sends the record id and both times formatted with seconds (a record
        // without an end time uses the end the list shows); the last argument is null.
        final Date endTime = record.getEndTime() != null ? record.getEndTime() : new Date(record.getStartTime().getTime() + 15L * 24 * 3600 * 1000);
        Call<ResponseBody> call = new ZionHttpClient().uploadLibre().downloadReport(
                AppConfigUtil.getUSERPROFILE().getUser_id(),
                UUID.randomUUID().toString(),
                AppConfigUtil.getUSERPROFILE().getToken(),
                AppConfigUtil.getVersion(),
                "android",
                record.getRecordId(),
                format.format(record.getStartTime()),
                format.format(endTime),
                null);
        // enqueue returns at once; on Android, Retrofit delivers onResponse and onFailure on the
        // main thread, which is why the callbacks can show toasts and touch the dialog directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()){
                    // The name is the start's six-digit yyMMdd stamp followed by the end's, twelve
                    // digits in all; a record with an empty end time therefore gets a second stamp
                    // fifteen days later.
                    SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
                    File file = FileUtil.getFile("report", format.format(record.getStartTime()) + format.format(endTime), "pdf");
                    // FileOutputStream truncates an existing file, so downloading the same record
                    // again overwrites the earlier PDF of the same name.
                    if (writeResponseBodyToDisk(response.body(), record, file))
                        Toast.makeText(mContext, "下载完成。文件地址\n" + file.getPath(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
                    showProcess(false, "下载报告");
                } else {
                    // A non-2xx reply only hides the dialog and logs the error body; the user sees
                    // no failure toast on this path.
                    showProcess(false, "下载报告");
                    try {
                        // Reading errorBody().string() consumes the body and can throw
                        // IOException, which is caught and printed.
                        AppConfigUtil.log_d("wy", "response.isSuccessful = false, " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when the request could not complete at all, for example on a network
                // error; as with a non-2xx reply, only the dialog is hidden and the message
                // logged.
                showProcess(false, "下载报告");
                AppConfigUtil.log_d("wy", "onfailure, " + t.getMessage());
            }
        });
    }

    /**
     * With true, the first call creates and shows the dialog, and later calls reuse it with a new
     * title and a message that adds an ellipsis to msg. With false, it hides the dialog, or does
     * nothing if none was ever created.
     */
    private void showProcess(boolean b, String msg) {
        if (b) {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog.show(mContext, msg, msg + "……");
            } else {
                mProgressDialog.setTitle(msg);
                mProgressDialog.setMessage(msg + "……");
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
            }
        }
    }

    /**
     * Copies the body to the file in 4096-byte chunks and returns true after flushing. Any
     * IOException while reading, writing or closing makes it return false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, final LibreRecord record, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] fileReader = new byte[4096];

            // OkHttp reports -1 when the length is unknown, so the progress log can read "N of
            // -1".
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);

            while (true) {
                // read may fill less than the buffer, so only the returned count is written; -1
                // marks the end of the stream.
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);

                // A 10000-byte body is read as 4096, 4096 and 1808 bytes, and the log shows 4096,
                // 8192, then 10000.
                fileSizeDownloaded += read;

                AppConfigUtil.log_d("wy","file download: " + fileSizeDownloaded + " of " + fileSize);
            }

            outputStream.flush();

            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed on every path, the input first; a failure while closing
            // returns false even after the copy succeeded.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets text and
     * listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView mOgmTitleView;
        public final TextView mOgmFromView;
        public final TextView mOgmToView;
        public final View mViewReportView;
        public final View mDownView;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            mOgmTitleView = view.findViewById(R.id.ogm_title);
            mOgmFromView = view.findViewById(R.id.ogm_from);
            mOgmToView = view.findViewById(R.id.ogm_to);
            mViewReportView = view.findViewById(R.id.view_report);
            mDownView = view.findViewById(R.id.down_report);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
