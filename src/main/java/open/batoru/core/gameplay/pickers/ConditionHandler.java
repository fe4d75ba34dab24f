/*
 * Callback that judges a whole list of picked items at once.
 */
package open.batoru.core.gameplay.pickers;

import java.util.List;

@FunctionalInterface
public interface ConditionHandler<T>
{
    boolean isValid(List<T> pickedList);
}
