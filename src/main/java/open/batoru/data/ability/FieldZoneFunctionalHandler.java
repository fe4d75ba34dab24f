/*
 * Callback that receives a player's field zone, usable as a lambda.
 */
package open.batoru.data.ability;

import open.batoru.game.FieldZone;

@FunctionalInterface
public interface FieldZoneFunctionalHandler {
    void handle(FieldZone sourcePlayerField);
}
