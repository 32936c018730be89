// Stand-in for the platform's drop-down item: caption, value, disabled and visible flags (equal when all match).
package kd.bos.form.field;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one drop-down item's caption, value and flags; equality and hash compare the caption's
 * current locale text, not the LocaleString object.
 */
public class ComboItem implements Serializable {

    private LocaleString caption;
    private String value;
    private boolean disable;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    private String captionText() {
        return caption == null ? null : caption.getLocaleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComboItem)) {
            return false;
        }
        ComboItem other = (ComboItem) o;
        return disable == other.disable && itemVisible == other.itemVisible
            && Objects.equals(value, other.value) && Objects.equals(captionText(), other.captionText());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, captionText(), disable, itemVisible);
    }

    @Override
    public String toString() {
        return value + ":" + captionText();
    }
}
