// Stand-in for the platform's filter container search click args: the values the user searched the list with.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(source, filterValues);
    }

    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }

    // The search: filter values by kind ("fastfilter", "commonfilter", "schemefilter"), each a list of {field: values}.
    public static class SearchClickEvent extends EventObject {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
            super(source);
            this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() { return filterValues; }
    }
}
