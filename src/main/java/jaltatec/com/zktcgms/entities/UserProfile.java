/*
 * Holds the logged-in user's profile as an ORMLite row and a Gson body, derives display strings
 * from it, and serves the user's record lists from the database. The record lists and the
 * medication plan map are built lazily by loadRecords, which reads this user_id's undeleted rows.
 * They are cached in transient fields, so each getter queries once and then returns the same
 * object. getMediRecordItemsOfTimeSpec builds on the plan map to prefill medication items from the
 * plan time nearest a given moment. setPhotoUrl downloads an image on a worker thread and applies
 * it on the main thread to whichever profile object matches.
 */
package jaltatec.com.zktcgms.entities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.FileUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;

/**
 * The user's profile (ORMLite row keyed by user_id, and Gson body of the user-info calls: unset
 * fields stay null so partial updates only carry what was set). Also holds the logged-in user's
 * record lists, loaded from the database on first use and kept in memory (transient: never sent).
 */
@DatabaseTable(tableName = "UserProfile")
public class UserProfile {
    public static final double HEIGHT_MIN = 50.0;
    public static final double HEIGHT_MAX = 250.0;
    public static final double WEIGHT_MIN = 20.0;
    public static final double WEIGHT_MAX = 250.0;
    public static final String birthday_tag = "birthday";
    public static final String firstDiagnosedDate_tag = "firstDiagnosedDate";

    /**
     * Primary key; loadRecords and getCurrentMorteringRecord filter on it.
     */
    @DatabaseField(id = true)
    private String user_id;
    @DatabaseField
    private String username;
    private String password; // sent on register only, never stored
    @DatabaseField
    private String token;
    @DatabaseField
    private String mobileNumber;
    @DatabaseField
    private String membername;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String photo;
    @DatabaseField
    private String sex;
    /**
     * getBMRDisplay parses this as yyyy-MM-dd; text that fails to parse makes the BMR "-".
     */
    @DatabaseField
    private String birthday;
    @DatabaseField
    private String firstDiagnosedDate;
    @DatabaseField
    private String diabetesType;
    /**
     * Kept as text; getBMRDisplay parses height in cm and weight in kg as doubles.
     */
    @DatabaseField
    private String height;
    @DatabaseField
    private String weight;
    @DatabaseField
    private String sport_level;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Location location;
    /**
     * Stored as one serialized column value (DataType.SERIALIZABLE), which needs a Serializable
     * type such as ArrayList rather than the List interface.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> complications;
    @DatabaseField
    private Float hbA1c;
    @DatabaseField
    private String openId;
    @DatabaseField
    private String unionId;
    @DatabaseField
    private String access_token;
    @DatabaseField
    private String refresh_token;

    /**
     * Caches filled on the first getter call; Gson skips transient fields by default, so they are
     * never serialized into request bodies.
     */
    private transient List<Sport> sports;
    private transient List<Meal> meals;
    private transient List<Examine> examines;
    private transient List<MediRecord> mediRecords;
    private transient Map<String, TreeMap<String, MedicalPlan>> medicalPlanMap;

    public UserProfile() {
    }

    public UserProfile(String user_id) {
        this.user_id = user_id;
    }

    public UserProfile(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getMobileNumber() { return mobileNumber; }
    public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
    public String getMembername() { return membername; }
    public void setMembername(String membername) { this.membername = membername; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getFirstDiagnosedDate() { return firstDiagnosedDate; }
    public void setFirstDiagnosedDate(String d) { this.firstDiagnosedDate = d; }
    public String getDiabetesType() { return diabetesType; }
    public void setDiabetesType(String diabetesType) { this.diabetesType = diabetesType; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
    public String getWeight() { return weight; }
    public void setWeight(String weight) { this.weight = weight; }
    public String getSport_level() { return sport_level; }
    public void setSport_level(String sport_level) { this.sport_level = sport_level; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public Float getHbA1c() { return hbA1c; }
    public void setHbA1c(Float hbA1c) { this.hbA1c = hbA1c; }
    public String getOpenId() { return openId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public String getUnionId() { return unionId; }
    public void setUnionId(String unionId) { this.unionId = unionId; }
    public String getAccess_token() { return access_token; }
    public void setAccess_token(String access_token) { this.access_token = access_token; }
    public String getRefresh_token() { return refresh_token; }
    public void setRefresh_token(String refresh_token) { this.refresh_token = refresh_token; }

    /** Complication keys (dictionary type "complications"); never null. */
    public List<Integer> getComplication() {
        // When set, returns the stored list itself, so edits go into the profile; when null,
        // returns a new empty list whose edits are not kept.
        return complications == null ? new ArrayList<Integer>() : complications;
    }

    public void setComplications(List<Integer> list) {
        // Copies into a new ArrayList, which the SERIALIZABLE column needs, so later changes to
        // the caller's list don't reach the profile.
        complications = list == null ? null : new ArrayList<>(list);
    }

    public boolean isWXBinded() {
        // Counts as bound only when openId is non-null and non-empty.
        return openId != null && openId.length() > 0;
    }

    /** Stores a local image file as the photo and saves the profile (the flag is not needed: a chosen photo is always kept). */
    public void setPhotoUri(Context context, String path, boolean save) {
        photo = path;
        saveToDB();
    }

    /**
     * Downloads a remote image (the WeChat avatar) on a background thread into a local file, which
     * then becomes the photo of the current profile (the screens load photos as files); saves the
     * profile when save is true.
     */
    public void setPhotoUrl(Context context, final String url, final boolean save) {
        if (url == null || url.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = FileUtil.generatePicFile("WX");
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        // Copies 8 KB at a time until read reports the end of the stream.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    } finally {
                        // Closes the connection whether the copy succeeds or throws.
                        c.disconnect();
                    }
                } catch (IOException e) {
                    AppConfigUtil.log_d("wy", "setPhotoUrl download failed: " + e);
                    // A failed download removes the partial file and leaves the photo unchanged.
                    FileUtil.deleteFile(file);
                    return;
                }
                // on the main thread, where a profile reload may have replaced this object meanwhile
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UserProfile current = AppConfigUtil.getUSERPROFILE();
                        // If the current profile is a different object with the same user_id, that
                        // object gets the photo. Otherwise this object is updated and the current
                        // profile is left alone.
                        UserProfile p = current != null && user_id != null && user_id.equals(current.getUser_id()) ? current : UserProfile.this;
                        p.photo = file.getAbsolutePath();
                        if (save) p.saveToDB();
                    }
                });
            }
        }).start();
    }

    public String getLocationDisplay() {
        return location == null ? "" : location.toString();
    }

    /**
     * Basal metabolic rate (Mifflin–St Jeor: 10 × kg + 6.25 × cm − 5 × age, +5 for 男, −161 for 女)
     * as whole kcal a day followed by 千卡; "-" when sex, birthday, height or weight is unknown.
     */
    public String getBMRDisplay() {
        try {
            // Double.parseDouble throws on null or non-numeric text, which falls into the catch
            // and yields "-".
            double h = Double.parseDouble(height), w = Double.parseDouble(weight);
            Calendar now = Calendar.getInstance(), born = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            // Lowers the age by one until this year's birthday. With months counted from 0, today
            // 5 March is 205 and a birthday on 20 November is 1020, so 205 < 1020 takes one year
            // off.
            if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH)) age--;
            // A sex of "1" adds 5 and "2" subtracts 161; any other value leaves s at 0, and the
            // result is "-".
            int s = "1".equals(sex) ? 5 : "2".equals(sex) ? -161 : 0;
            // Example: 60 kg, 170 cm, age 30 and sex "1" give 600 + 1062.5 − 150 + 5 = 1517.5,
            // which rounds to "1518千卡".
            if (h > 0 && w > 0 && s != 0) return Math.round(10 * w + 6.25 * h - 5 * age + s) + "千卡";
        } catch (Exception ignored) {
        }
        return "-";
    }

    public String getHbA1cDisplay() {
        if (hbA1c == null) return "";
        String s = String.valueOf(hbA1c);
        // Drops a trailing ".0", so 7.0 shows as "7%" and 6.5 as "6.5%".
        return (s.endsWith(".0") ? s.substring(0, s.length() - 2) : s) + "%";
    }

    /** Dictionary values of the complications, joined by "，". */
    public String getComplicationsDisplay() {
        StringBuilder sb = new StringBuilder();
        List<DictItem> dict = DictItem.getItemsFromType("complications");
        // Output follows the dictionary's order, not the stored order; keys with no dictionary
        // entry are left out.
        for (DictItem item : dict) {
            for (Integer key : getComplication()) {
                if (String.valueOf(key).equals(item.getKey())) {
                    if (sb.length() > 0) sb.append("，");
                    sb.append(item.getValue());
                }
            }
        }
        return sb.toString();
    }

    public void saveToDB() {
        DatabaseHelper.save(this);
    }

    private static DatabaseHelper helper() {
        return AppConfigUtil.getDatabaseHelper(AppConfigUtil.getApplicationContext());
    }

    /** This user's rows of a record table that are not flagged deleted. */
    private <T> List<T> loadRecords(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        try {
            Dao<T, String> dao = helper().getDao(clazz);
            // Record tables must have user_id and isDeleted columns; a query error is printed and
            // gives an empty list.
            list.addAll(dao.queryBuilder().where().eq("user_id", user_id).and().eq("isDeleted", false).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private abstract static class NewestFirst<T> implements Comparator<T> {
        abstract Date time(T t);

        @Override
        public int compare(T a, T b) {
            Date x = time(a), y = time(b);
            // Sorts newest first with nulls last: y.compareTo(x) reverses the natural date order,
            // and a null time sorts after any date.
            return x == null ? (y == null ? 0 : 1) : (y == null ? -1 : y.compareTo(x));
        }
    }

    public List<Sport> getSports() {
        if (sports == null) {
            // Loaded and sorted once; later calls return this same list, so any change a caller
            // makes to it is seen by every later caller.
            sports = loadRecords(Sport.class);
            Collections.sort(sports, new NewestFirst<Sport>() {
                Date time(Sport s) { return s.getStart_time(); }
            });
        }
        return sports;
    }

    public List<Meal> getMeals() {
        if (meals == null) {
            meals = loadRecords(Meal.class);
            Collections.sort(meals, new NewestFirst<Meal>() {
                Date time(Meal m) { return m.getMeal_time(); }
            });
        }
        return meals;
    }

    public List<Examine> getExamines() {
        if (examines == null) {
            examines = loadRecords(Examine.class);
            Collections.sort(examines, new NewestFirst<Examine>() {
                Date time(Examine e) { return e.getDone_date(); }
            });
        }
        return examines;
    }

    public List<MediRecord> getMediRecords() {
        if (mediRecords == null) {
            mediRecords = loadRecords(MediRecord.class);
            Collections.sort(mediRecords, new NewestFirst<MediRecord>() {
                Date time(MediRecord r) { return r.getTaking_time(); }
            });
        }
        return mediRecords;
    }

    /** Plans by taking time ("HH:mm") then medicant name, both sorted. */
    public Map<String, TreeMap<String, MedicalPlan>> getMedicalPlanMap() {
        if (medicalPlanMap == null) {
            // The outer TreeMap sorts plan times as strings, which puts "HH:mm" in time order only
            // when the hours have two digits.
            medicalPlanMap = new TreeMap<>();
            for (MedicalPlan p : loadRecords(MedicalPlan.class)) {
                // Plans without a time can't be keyed, so they are left out.
                if (p.getTaking_time() == null) continue;
                TreeMap<String, MedicalPlan> byName = medicalPlanMap.get(p.getTaking_time());
                if (byName == null) {
                    byName = new TreeMap<>();
                    medicalPlanMap.put(p.getTaking_time(), byName);
                }
                // A null name is keyed as "", and of two plans with the same time and name only
                // the one read last is kept.
                byName.put(p.getMedicant_name() == null ? "" : p.getMedicant_name(), p);
            }
        }
        return medicalPlanMap;
    }

    /**
     * Copies (as Medicine) of the plan items of the plan time nearest to the time of day of
     * date, if that plan time is less than an hour away from it; otherwise an empty list.
     */
    public List<Medicine> getMediRecordItemsOfTimeSpec(Date date) {
        List<Medicine> result = new LinkedList<>();
        if (date == null) return result;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Minutes since midnight of date, so 08:20 is 500.
        int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        String best = null;
        // Starting at 60 makes the match strict: a plan exactly an hour away is not chosen, and
        // among equal distances the first time in sorted order wins.
        int bestDiff = 60;
        for (String time : getMedicalPlanMap().keySet()) {
            // Malformed keys such as "8" or "8:xx" throw and are skipped.
            try {
                String[] hm = time.split(":");
                int diff = Math.abs(Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim()) - minutes);
                // Measures round the clock: a plan at 23:50 and a date at 00:10 differ by 1420,
                // which becomes 20.
                diff = Math.min(diff, 24 * 60 - diff);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = time;
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (best != null) {
            Gson gson = AppConfigUtil.getGson();
            for (MedicalPlan plan : medicalPlanMap.get(best).values()) {
                // The Gson round trip turns each plan into a new Medicine holding the fields with
                // matching names; is_taken stays null, so getIs_taken returns false.
                result.add(gson.fromJson(gson.toJson(plan), Medicine.class));
            }
        }
        return result;
    }

    /** The user's newest monitoring record that is prepared (0) or monitoring (1), or null. */
    public MoniteringRecord getCurrentMorteringRecord() {
        try {
            QueryBuilder<MoniteringRecord, String> qb = helper().getMoniteringRecordStringDao().queryBuilder();
            qb.where().in("status", 0, 1).and().eq("user_id", user_id);
            // Sorting bindingTime descending makes queryForFirst return the newest match, or null
            // when none match; a query error also returns null.
            return qb.orderBy("bindingTime", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
