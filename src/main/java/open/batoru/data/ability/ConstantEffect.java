/*
 * Contract for constant effects: a priority plus an update refresh.
 */
package open.batoru.data.ability;

public interface ConstantEffect {

    int getPriority();

    void update();

}
