/*
 * Holds a list of food sets with an eat time and a type string.
 */
package jaltatec.com.zktcgms.Utils;

import java.util.List;

class TMealStructure {
    public List<TMealStructureSet> food;
    public String eat_time;
    public String type;
}
