/*
 * Callback told, after each toggle, which item changed and whether it is now picked.
 */
package open.batoru.core.gameplay.pickers;

@FunctionalInterface
public interface PickHandler<T>
{
    void onPicked(T pickedObject, boolean isPicked);
}
