// Stands in for the AndroidPicker library's old 1.x AddressPicker (cn.qqtheme.framework, by
// liyujiang), which no registry serves. Only the members the app calls, with the 1.x shapes:
// nested Area/Province/City/County (Gson reads city.json into them) and a three-String listener.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a dialog of three NumberPicker columns for province, city and county, and does nothing
 * when the province list is empty. Changing the province refills the city and county columns, and
 * changing the city refills the counties. Confirming passes the chosen names to the listener, with
 * "" for a level that has no entries.
 */
public class AddressPicker {

    public static class Area {
        public String areaId;
        public String areaName;

        public String getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }
    }

    public static class Province extends Area {
        public ArrayList<City> cities = new ArrayList<>();
    }

    public static class City extends Area {
        public ArrayList<County> counties = new ArrayList<>();
    }

    public static class County extends Area {
    }

    public interface OnAddressPickListener {
        void onAddressPicked(String province, String city, String county);
    }

    private final Activity activity;
    private final ArrayList<Province> provinces;
    private OnAddressPickListener listener;
    private String selProvince = "", selCity = "", selCounty = "";
    private NumberPicker pPicker, cPicker, dPicker;

    public AddressPicker(Activity activity, ArrayList<Province> provinces) {
        this.activity = activity;
        this.provinces = provinces == null ? new ArrayList<Province>() : provinces;
    }

    public void setSelectedItem(String province, String city, String county) {
        selProvince = province;
        selCity = city;
        selCounty = county;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (provinces.isEmpty()) return;
        LinearLayout row = new LinearLayout(activity);
        pPicker = column(row);
        cPicker = column(row);
        dPicker = column(row);
        fill(pPicker, provinces, selProvince);
        refreshCities(selCity, selCounty);
        pPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                refreshCities(null, null);
            }
        });
        cPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                refreshCounties(null);
            }
        });
        new AlertDialog.Builder(activity).setView(row)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener == null) return;
                        Province p = provinces.get(pPicker.getValue());
                        City c = p.cities.isEmpty() ? null : p.cities.get(cPicker.getValue());
                        County d = c == null || c.counties.isEmpty() ? null : c.counties.get(dPicker.getValue());
                        listener.onAddressPicked(p.areaName, c == null ? "" : c.areaName, d == null ? "" : d.areaName);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private void refreshCities(String city, String county) {
        fill(cPicker, provinces.get(pPicker.getValue()).cities, city);
        refreshCounties(county);
    }

    private void refreshCounties(String county) {
        List<City> cities = provinces.get(pPicker.getValue()).cities;
        fill(dPicker, cities.isEmpty() ? new ArrayList<County>() : cities.get(cPicker.getValue()).counties, county);
    }

    private NumberPicker column(LinearLayout row) {
        NumberPicker p = new NumberPicker(activity);
        p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        p.setWrapSelectorWheel(false);
        row.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return p;
    }

    /** Shows the names of {@code areas} in {@code p}, selecting {@code name} when present. */
    private static void fill(NumberPicker p, List<? extends Area> areas, String name) {
        String[] names = new String[Math.max(1, areas.size())];
        names[0] = "";
        int sel = 0;
        for (int i = 0; i < areas.size(); i++) {
            names[i] = areas.get(i).areaName;
            if (name != null && name.equals(names[i])) sel = i;
        }
        p.setDisplayedValues(null);   // before changing the range, or the old values overflow
        p.setMinValue(0);
        p.setMaxValue(names.length - 1);
        p.setDisplayedValues(names);
        p.setValue(sel);
    }
}
