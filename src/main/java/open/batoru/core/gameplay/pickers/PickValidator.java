/*
 * Callback that decides whether one item may be picked at all.
 */
package open.batoru.core.gameplay.pickers;

@FunctionalInterface
public interface PickValidator<T>
{
    boolean isPickValid(T pickedObject);
}
