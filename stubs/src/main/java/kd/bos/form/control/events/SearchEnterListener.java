// Stand-in for the platform's search listener: receives the searched text.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    default void search(SearchEnterEvent evt) {
    }
}
