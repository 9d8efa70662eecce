/*
 * Holds an address as up to four optional parts and renders them as one space-separated line.
 */
package jaltatec.com.zktcgms.entities;

import java.io.Serializable;

public class Location implements Serializable {
    /**
     * Fixed, so serialized copies stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;
    private String country;
    private String province;
    private String city;
    private String district;

    public Location() {
    }

    public Location(String province, String city, String district) {
        // Leaves country null, and toString skips it.
        this(null, province, city, district);
    }

    public Location(String country, String province, String city, String district) {
        this.country = country;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Parts that are null or only whitespace are skipped, and the rest are trimmed; for
        // example ("A", " ", "B ", null) gives "A B".
        for (String s : new String[]{country, province, city, district}) {
            if (s != null && s.trim().length() > 0) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(s.trim());
            }
        }
        return sb.toString();
    }
}
