/*
 * Holds one side's per-room state: the player name plus JavaFX properties for the life cloth
 * count, three LRIG image slots and a keys image string, each returned as the live property
 * object.
 */
package open.batoru.core.rooms;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import open.batoru.core.gameplay.GameConst;

public class RoomPlayerData {
    private String username;
    private final SimpleIntegerProperty countLC = new SimpleIntegerProperty(GameConst.GAME_LIFECLOTH_START);
    /**
     * Slot 0 is the center LRIG, 1 the left assist and 2 the right assist; the constructor fills
     * every slot, so these getters never return null.
     */
    private final StringProperty[] imageSetLRIG = new StringProperty[3];
    private final StringProperty imageSetsKeys = new SimpleStringProperty();

    public RoomPlayerData() {
        for (int k = 0; k < imageSetLRIG.length; k++) {
            imageSetLRIG[k] = new SimpleStringProperty();
        }
    }

    public void setPlayerName(String username) {
        this.username = username;
    }

    public String getPlayerName() {
        return username;
    }

    public SimpleIntegerProperty getLifeClothCountProperty() {
        return countLC;
    }

    public StringProperty getLRIGCenterImageProperty() {
        return imageSetLRIG[0];
    }

    public StringProperty getLRIGAssistLeftImageProperty() {
        return imageSetLRIG[1];
    }

    public StringProperty getLRIGAssistRightImageProperty() {
        return imageSetLRIG[2];
    }

    public StringProperty getKeysImagesProperty() {
        return imageSetsKeys;
    }
}
