/*
 * Plain ability that holds an effect taking its source, with no event or timing set here.
 */
package open.batoru.data.ability;

public class SongFragmentAbility extends Ability
{
    public SongFragmentAbility(AbilityEffectWithSource effect)
    {
        setEffect(effect);
    }
}
