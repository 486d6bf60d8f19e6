package unnamed;

import java.util.Collection;

/**
 * Provides a way to handle spec lists in a consistent form when passing them around.
 *
 */
public interface SpecListHolder<T extends RankedSpec> {

    /**
     * Lets lists of any RankedSpec subtype be read and replaced the same way.
     */
    Collection<T> getItems();

    void setItems(Collection<T> items);
}
