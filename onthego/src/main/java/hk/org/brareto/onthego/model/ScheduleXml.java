/*
 * Holds a programme schedule read from XML as an inline run of program entries, each with a title,
 * showtime text and integer id.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ScheduleXml {
    /**
     * The list is inline, so program elements sit directly under the document root with no
     * wrapper.
     */
    @ElementList(name = "program", inline = true)
    public List<Program> programs;

    @Root(strict = false)
    public static class Program {
        @Element(name = "title")
        public String title;

        @Element(name = "showtime")
        public String showTime;

        @Element(name = "id")
        public int id;

        /**
         * Lets the outer toString show each programme, since List.toString calls it for every
         * entry.
         */
        @Override
        public String toString() {
            return "Program{" +
                "title='" + title + '\'' +
                ", showTime='" + showTime + '\'' +
                ", id=" + id +
                '}';
        }
    }

    @Override
    public String toString() {
        return "ScheduleXml{" +
            "programs=" + programs +
            '}';
    }
}
