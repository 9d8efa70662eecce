/*
 * Turns the JSON of a voice-understanding result into app entities. handleUnderstandResult maps
 * the JSON with Gson onto the slot classes and reads the medicine, insulin, meal or single-food,
 * and sport slots. From them it builds MediRecord, Meal and Sport objects, each stamped with the
 * current user id and a random UUID. Spoken times become epoch milliseconds through
 * getLongFromTTime, which lays the given parts over the current clock. Amounts and hours go
 * through parseDigit, which reads plain decimals or Chinese numerals up to the 万 place. The
 * helpers keep no state, but building needs the user profile from AppConfigUtil, and a meal also
 * needs the meal_type dictionary from DictItem.
 */
package jaltatec.com.zktcgms.Utils;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MealItem;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;

public class VoiceInputUtil {

    public interface IAddVoiceEvent{
        void addEvent(String pinpai, List<Object> entity);
    }

    /**
     * The records spoken in an understood result, as the current user's unsaved entities: a medicine
     * record (fuyao), an insulin record, a meal (meal sets or one yinshi food) and a sport; null
     * when nothing was understood.
     */
    public static List<IEntity> handleUnderstandResult(String json,IAddVoiceEvent iAddVoiceEvent) {
        List<IEntity> events = new LinkedList<>();
        // Gson ignores unknown JSON keys and leaves absent ones null, so each null check below
        // means the slot is not in the JSON.
        TUnderstandResult result = new Gson().fromJson(json, TUnderstandResult.class);
        // Without semantic the method returns null rather than an empty list, so callers must
        // handle both cases.
        if(result.semantic == null){
            AppConfigUtil.log_d("_wy", result.text);
            return null;
        }
        // The slots object must be present whenever semantic is, because it is read here without a
        // null check.
        TMedicine medicine = result.semantic.slots.fuyao;
        TInsulin insulin = result.semantic.slots.insulin;
        TFood food = result.semantic.slots.yinshi;

        TMeal meal = result.semantic.slots.meal;
        TSport sport = result.semantic.slots.sport;
        // Blood glucose, blood pressure, HbA1c and height/weight slots are left out: the app keeps no such records.
        String userId = AppConfigUtil.getUSERPROFILE().getUser_id();
        // Each slot adds at most one entity, in the order medicine, insulin, meal, sport, so the
        // list holds zero to four entries; it is empty, not null, when semantic carries none of
        // these slots.
        if(medicine != null)
            events.add(getMediRecordFrom(userId, medicine.time, 1, medicine.md0, medicine.md1, medicine.md2, medicine.md3, medicine.md4));
        if(insulin != null)
            events.add(getMediRecordFrom(userId, insulin.time, 2, insulin.ind0, insulin.ind1, insulin.ind2, insulin.ind3));
        // A meal brings up to five sets; a single yinshi food makes a meal of one item.
        TFoodBase mealSlot = meal != null ? meal : food;
        if(mealSlot != null){
            List<MealItem> items = new LinkedList<>();
            // When both meal and yinshi are present, meal wins and yinshi is ignored.
            if(meal != null) {
                // The array lets the five fixed fields share one loop; null sets are skipped and
                // the fs0 to fs4 order is kept in items.
                for (TMealSet set : new TMealSet[]{meal.fs0, meal.fs1, meal.fs2, meal.fs3, meal.fs4})
                    if (set != null) items.add(new MealItem(null, set.name, getGramsFrom(set.value, set.meter)));
            } else
                items.add(new MealItem(null, food.name, getGramsFrom(food.value, food.meter)));
            // Every meal and sport gets a fresh random UUID, and a spoken type that matches no
            // dictionary value passes null as the meal type.
            events.add(new Meal(userId, UUID.randomUUID().toString(), getMealTypeFrom(mealSlot.type),
                    new Date(getLongFromTTime(mealSlot.time)), items));
        }
        // heavy, neutral and light name the intensity (3, 2, 1); an "other" sport leaves it to the user.
        if(sport != null)
            events.add(new Sport(userId, UUID.randomUUID().toString(),
                    sport.heavy != null ? Integer.valueOf(3) : sport.neutral != null ? Integer.valueOf(2) : sport.light != null ? Integer.valueOf(1) : null,
                    new Date(getLongFromTTime(sport.time)), sport.length == null ? null : getLengthFrom(sport.length)));

        AppConfigUtil.log_d("_wy", new Gson().toJson(events));

        return events;
    }

    /**
     * One record of the taken doses (type 1 medicine, 2 insulin); amounts may be Chinese numerals.
     */
    private static MediRecord getMediRecordFrom(String userId, TTime time, int type, TMDose... doses){
        // Null dose slots are skipped, so a record may hold fewer medicines than there are slots,
        // or none at all.
        List<Medicine> items = new LinkedList<>();
        for(TMDose dose : doses)
            if(dose != null)
                items.add(new Medicine(dose.name, type, dose.amount == null ? null : (double) parseDigit(dose.amount), dose.meter));
        // A null time stamps the record with the current moment.
        return new MediRecord(userId, UUID.randomUUID().toString(), new Date(getLongFromTTime(time)), null, items);
    }

    /**
     * The meal_type dictionary key whose value is the spoken type (早餐, 午餐...), or null.
     */
    private static Integer getMealTypeFrom(String type){
        // The first dictionary item whose value equals the spoken type wins, and no match gives
        // null.
        for(DictItem item : DictItem.getItemsFromType("meal_type"))
            if(item.getValue().equals(type))
                return Integer.valueOf(item.getKey());
        return null;
    }

    /**
     * Grams of a food amount in 克, 两 (50 g), 斤 (500 g) or 公斤/千克; other meters (碗, 个...) keep the
     * bare number.
     */
    private static Double getGramsFrom(String value, String meter){
        if(value == null)
            return null;
        // Calling equals on the literal first lets a null meter fall through to a factor of 1.
        int perMeter = "两".equals(meter) ? 50 : "斤".equals(meter) ? 500 : "公斤".equals(meter) || "千克".equals(meter) ? 1000 : 1;
        // For example, "三" with 两 gives 3 × 50 = 150.0.
        return (double) parseDigit(value) * perMeter;
    }

    /**
     * Epoch milliseconds for a spoken time. It starts from now and shifts the day for yesterday or
     * dayb4yesterday, then overwrites whichever of year, month, day, hour and minute were given. A
     * null time returns now unchanged.
     */
    private static long getLongFromTTime(TTime time){
        Calendar cal = Calendar.getInstance();
        if(time == null)return cal.getTimeInMillis();
        // The relative shifts run before the absolute fields, so an explicit day still overrides
        // them, and setting both flags shifts back three days.
        if(time.yesterday != null){
            cal.add(Calendar.DATE, -1);
        }
        if(time.dayb4yesterday != null){
            cal.add(Calendar.DATE, -2);
        }
        // A two-digit year gets 2000 added, and any other length leaves the year as it is.
        if(time.year!=null) {
            if (time.year.length() == 2)
                cal.set(Calendar.YEAR, Integer.parseInt(time.year) + 2000);
            else if (time.year.length() == 4)
                cal.set(Calendar.YEAR, Integer.parseInt(time.year));
        }
        // Month, day and minute go through Integer.parseInt, so they must be ASCII digits or a
        // NumberFormatException escapes; the month is one-based here, while Calendar's is
        // zero-based.
        if(time.month!=null)
            cal.set(Calendar.MONTH, Integer.parseInt(time.month)-1);
        if(time.day!=null)
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(time.day));
        if(time.hour!=null)
            cal.set(Calendar.HOUR_OF_DAY, (int)parseDigit(time.hour));
        // Minutes are reset whenever a time is given, to 0 or to 30 for halfhour, unless minute
        // overrides them; yesterday alone, spoken at 14:37, gives yesterday at 14:00.
        if(time.halfhour!=null)
            cal.set(Calendar.MINUTE, 30);
        else
            cal.set(Calendar.MINUTE, 0);
        if(time.minute!=null)
            cal.set(Calendar.MINUTE, Integer.parseInt(time.minute));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The hour is set again with the afternoon shift: pm 下午 with hour 三 gives 15, while hours
        // of 12 or more are kept.
        if(time.hour!=null) {
            int tmpHour = (int) parseDigit(time.hour);
            if (tmpHour < 12 && time.pm != null && "下午".equals(time.pm))
                tmpHour += 12;
            cal.set(Calendar.HOUR_OF_DAY, tmpHour);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Reads plain decimals such as "2.5" directly and falls back to Chinese numerals, so "三十五"
     * gives 35; text that is neither throws a NumberFormatException from parseGe.
     */
    private static float parseDigit(String val){
        try{
            return Float.parseFloat(val);
        }catch(Exception e){
            return parseWhole(val);
        }
    }

    /**
     * An empty or null piece counts as 0, which lets the outer parsers split around a unit that
     * has nothing on one side.
     */
    private static float parseGe(String val){
        //个位 0 -9
        if(val!=null&&val.length()>0)
            return Float.parseFloat(replaceChNum(val));
        return 0;
    }

    /**
     * A leading 十 means one ten, so "十二" gives 12 and "十" gives 10; otherwise the result is tens ×
     * 10 plus units, so "三十五" gives 35.
     */
    private static float parseShi(String val){
        if(val.indexOf("十")==0)
            return parseGe(val.substring(val.indexOf("十")+1))+10;
        if(val.indexOf("十")>0)
            return parseGe(val.substring(0, val.indexOf("十")))* 10 +
                    parseGe(val.substring(val.indexOf("十")+1));
        return parseGe(val);
    }

    /**
     * Drops 零 and splits at 百, so "一百零五" becomes "一百五" and gives 1 × 100 + 5 = 105.
     */
    private static float parseBai(String val){
        val = val.replaceAll("零","");
        if(val.indexOf("百")>=0)
            return parseShi(val.substring(0, val.indexOf("百")))*100+
                    parseShi(val.substring(val.indexOf("百")+1));
        return parseShi(val);
    }

    /**
     * Splits at 千 the same way, so "两千三百" gives 2 × 1000 + 300 = 2300, and the empty tail after 百
     * counts as 0.
     */
    private static float parseQian(String val){
        val = val.replaceAll("零","");
        if(val.indexOf("千")>=0)
            return parseBai(val.substring(0, val.indexOf("千")))*1000+
                    parseBai(val.substring(val.indexOf("千")+1));
        return parseBai(val);
    }

    /**
     * The top level splits at 万, so "三万" gives 30000, and each side goes through the same chain of
     * parsers.
     */
    private static float parseWhole(String val){
        val = val.replaceAll("零","");
        if(val.indexOf("万")>=0)
            return parseQian(val.substring(0, val.indexOf("万")))*10000+
                    parseQian(val.substring(val.indexOf("万")+1));
        return parseQian(val);
    }

    private static void getUnitFromMeter(String name){
        switch(name){
            case "大卡":
            case "千卡":
            case "打卡":
            case "交换份":
        }
    }

    /**
     * Maps the characters for one to nine, and 两 as 2, to ASCII digits, logging the text before
     * and after. Other characters such as 十 stay, so callers pass only the pieces between units.
     */
    private static String replaceChNum(String val){
        AppConfigUtil.log_d("_wy", val);
        val = val.replaceAll("一", "1");
        val = val.replaceAll("二", "2");
        val = val.replaceAll("两", "2");
        val = val.replaceAll("三", "3");
        val = val.replaceAll("四", "4");
        val = val.replaceAll("五", "5");
        val = val.replaceAll("六", "6");
        val = val.replaceAll("七", "7");
        val = val.replaceAll("八", "8");
        val = val.replaceAll("九", "9");
        AppConfigUtil.log_d("_wy", val);
        return val;
    }

    /**
     * Sums minutes of sport: hour × 60, plus 30 for halfhour, plus minute, so hour "两" with
     * halfhour gives 150. The hour accepts Chinese digits, but the minute accepts only ASCII
     * digits.
     */
    private static int getLengthFrom(TSport_Length length){
        int totalLength = 0;
        if(length.hour != null)
            totalLength += Integer.parseInt(replaceChNum(length.hour))*60;
        if(length.halfhour != null)
            totalLength += 30;
        if(length.minute != null)
            totalLength += Integer.parseInt(length.minute);
        return totalLength;
    }

    private static float getWeightFromTWeight(TWeight weight){
        float w = 0;
        if(null != weight.halfkg)
            w += parseDigit(weight.halfkg)/2;
        if(null != weight.kg)
            w += parseDigit(weight.kg);
        return w;
    }

    private static int getHeightFromTHeight(THeight height){
        int h=0;
        if(null != height.m)
            h+=Integer.parseInt(replaceChNum(height.m))*100;
        if(null != height.dm)
            h+=Integer.parseInt(height.dm)*10;
        if(null != height.cm)
            h+=Integer.parseInt(height.cm);
        return h;
    }

}
