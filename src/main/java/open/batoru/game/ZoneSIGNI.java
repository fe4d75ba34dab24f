/*
 * Represents one SIGNI field zone as a card stack whose top card drives the on-screen displays: a
 * power number display, an attack-direction arrow, optional cross indicators on either side and
 * state textures on the card face. When a card goes on top, the previous top loses its listeners
 * and textures, and value listeners are attached to the new top's instance. Later power and flag
 * changes then update the displays, the flag ones through FX.run. updateZone shows or hides these
 * displays. While the mouse hovers during the SIGNI attack phase, tracer animations point at the
 * opposing zones the top card may attack. transferCardListData swaps two zones' stacks, and
 * dispose detaches mouse handlers, listeners and tracers.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableVariable;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationZoneTracer;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * <p>シグニのフィールドゾーンを表現するクラスです。
 */
public class ZoneSIGNI extends FieldStackZone implements Disposable
{
    //ゾーンの位置を構成するフィールド。変更不可。
    private final GameConst.CardLocation zoneLocation;
    /**
     * Attack-direction arrow, parented to the zone node at Y -235 by the constructor.
     */
    private final FieldZoneArrow zoneArrow = new FieldZoneArrow();
    /**
     * Power display; it is added to the player field by installZoneNumbers rather than to the zone
     * node, and updateZone hides it when no face-up card is on top.
     */
    private final FieldZoneNumbers zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
    /**
     * Created lazily by installZoneCrossIndicator and set back to null by
     * uninstallAllZoneCrossIndicators, so null means no indicator is installed.
     */
    private Map<FieldZoneCrossIndicator.CrossPosition, FieldZoneCrossIndicator> zoneCrossIndicators;
    /**
     * While true, updateZone hides the displays and returns early; clearing it through
     * setZoneUpdateLock refreshes at once.
     */
    private boolean isUpdateLocked;
    //パワー、攻撃修飾フラグ、状態フラグのリスナーハンドラ。
    private ModifiableVariable.OnValueChangedHandler<Double> handleListenerPower;
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerAttackModifierFlags;
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerStateFlags;
    //最後にリスナーをセットした対象のカードインデックス。resetListeners()でリスナーを外すのに使います。
    private CardIndex lastListenerOwner;
    //攻撃先を示すトレーサーアニメーション。
    private List<AnimationZoneTracer> aniAttackTrackers;

    public ZoneSIGNI(double x, double y, GameConst.CardLocation zoneLocation)
    {
        super(x, y, FieldZone.ZoneType.SIGNI);
        this.zoneLocation = zoneLocation;
        zoneArrow.setTransY(-235);
        getNode().getChildren().add(zoneArrow);
        // A flipped zone turns its numbers 180 degrees on Z so they read the right way; they are
        // not added to any node until installZoneNumbers.
        if (getShouldFlip()) zoneNumbers.setRotateZ(180.0);
        resetMouseEvents();
    }

    /**
     * Replaces the node's enter and exit handlers rather than adding to them, so calling it again
     * does not stack duplicates; dispose sets both to null.
     */
    public final void resetMouseEvents()
    {
        getNode().setOnMouseEntered(event -> onMouseEntered());
        getNode().setOnMouseExited(event -> onMouseExited());
    }

    @Override
    protected Vector3D getCardOriginOffset(int index)
    {
        // Cards keep X 0 and Y -24 and step -4 on Z per index, so index 3 sits at Z -12 and each
        // index has its own depth layer.
        return new Vector3D(0.0, -24.0f, -index * 4.0);
    }

    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition)
    {
        super.addCardToZoneList(card3D, addPosition);
        //上に重ねた場合、それまで一番上にあったカードのリスナーと状態テクスチャを外します。
        if (addPosition == ZonePosition.TOP)
        {
            Card3D card3DTop = getTopCard(1);
            if (card3DTop != null)
            {
                // Listeners go before addListeners runs below, because that call replaces the
                // shared handler fields.
                removeListeners(card3DTop.getCardIndex());
                // Clearing every texture layer also removes the state textures the listeners had
                // added.
                card3DTop.getCardMeshFace().clearTextureLayers();
                //インデックスタイプの変更。
                if(card3DTop.getCardIndex().getUnderType().underCategory != GameConst.CardUnderCategory.ZONE)
                {
                    //場のカードの上にある場合はステータスはリセットしないし、カードインスタンス自体がないかもしれない。
                    if(
                            card3DTop.getCardIndex().getIndexedInstance() != null &&
                            !card3DTop.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME)
                    ) card3DTop.getCardIndex().getIndexedInstance().resetStats();
                    // The stats reset is skipped for a card without an instance or already flagged
                    // KILL_ME, but the under type is still set to generic unless the card is
                    // ZONE-category.
                    card3DTop.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
                }
            }
            //SIGNIの1番上に乗っているカードのパラメータを、自身に反映させます。
            addListeners(card3D);
        }
        else //この場合はカードが下に潜っているときです。
        {
            //カードインスタンスのステータスはリセットしない。
            if(card3D.getCardIndex().getUnderType().underCategory != GameConst.CardUnderCategory.ZONE)
                card3D.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
        }
    }
    
    @Override
    public void removeCardFromZoneList(Card3D card3D)
    {
        //一番上が消えるとき。
        if (card3D == getTopCard()) removeListeners(card3D.getCardIndex());
        // Listeners are dropped before the super call, while the card is still the one getTopCard
        // returns.
        super.removeCardFromZoneList(card3D);
        // Runs only when the last modified index equals the new card count; cards are then walked
        // from the highest index down.
        if (getLastModifiedIndex() == getTotalCards())
        {
            for (int i = getTotalCards() - 1; i >= 0; i--)
            {
                Card3D card3DUnder = getZoneCardList().get(i);
                GameConst.CardUnderCategory underCategory = card3DUnder.getCardIndex().getUnderType().underCategory;
                // Stops at the first ZONE-category card, so cards below it are kept; NONE-category
                // cards are skipped, and every other card with an instance is flagged KILL_ME.
                // With [A, B(ZONE), C] left, only C is flagged.
                if (underCategory == GameConst.CardUnderCategory.ZONE) break;
                else if (underCategory == GameConst.CardUnderCategory.NONE) continue;
                if (card3DUnder.getCardIndex().getIndexedInstance() != null)
                    card3DUnder.getCardIndex().getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
            }
        }
    }

    /**
     * SIGNIの1番上に乗っているカードに連動させるリスナーをセットします。
     * @param card3D 1番上に乗っているカード
     */
    private void addListeners(Card3D card3D)
    {
        //個別のインスタンスがない場合、ここで処理中断。
        if (card3D.getCardIndex().getIndexedInstance() == null) return;
        //表示される攻撃力を変えている場合、連動させる。
        
        //リスナー内では、登録時に1番上にあったカード(引数のcard3D)を参照します。
        
        handleListenerPower = (oldValue, newValue) -> 
            zoneNumbers.adjustValue(card3D.getCardIndex().getIndexedInstance().getPower().getBaseValue(), oldValue, newValue);
        // Flag handlers do their texture and arrow work through FX.run, while the power handler
        // calls adjustValue directly with the instance's base power as reference; each handler
        // refers to the card that was on top at registration.
        handleListenerAttackModifierFlags = (oldValue, newValue) -> FX.run(() -> {
            // updateStateFlagTexture reacts only to a change in the given bit: old value without
            // FORCE_ATTACK and new value with it adds the FORCEATK layer, the reverse removes it,
            // and an unchanged bit does nothing.
            updateStateFlagTexture(card3D, oldValue, newValue, GameConst.AttackModifierFlag.FORCE_ATTACK,
                    UtilTextureLayer.TextureType.FORCEATK);
            //攻撃方向に関しては、前に攻撃可能かどうかを動的に表示します。
            zoneArrow.updateAttackModifierFlags(newValue);
        });
        handleListenerStateFlags = (oldValue, newValue) -> FX.run(() -> 
        {
            //フリーズ状態のテクスチャを更新。
            updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.FROZEN,
                    UtilTextureLayer.TextureType.FROZEN);
            //覚醒状態テクスチャを更新。
            updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.AWAKENED,
                    UtilTextureLayer.TextureType.AWAKENED);
            //ドライブ状態テクスチャを更新。
            updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.IN_DRIVE,
                    UtilTextureLayer.TextureType.DRIVE);
            //ブラッドクリスタルが装填状態かどうか更新。
            updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.BLOOD_CRYSTAL_ARMED,
                    UtilTextureLayer.TextureType.BLOOD_CRYSTAL_ARMED);
            //状態フラグが変動した場合、貫通インディケーターも更新する。
            if(zoneCrossIndicators != null)
                zoneCrossIndicators.values().forEach(crossIndicator -> {
                    // Cross indicators in the DISABLED state do not follow state flag changes.
                    if(crossIndicator.getState() != FieldZoneCrossIndicator.CrossState.DISABLED)
                        crossIndicator.updateState(newValue);
                });
        });
        // The handlers are attached to the instance's power, attack modifier flags and state
        // flags. The card index is recorded so resetListeners can detach them later, even after
        // the card has left the top.
        card3D.getCardIndex().getIndexedInstance().getPower().addValueListener(handleListenerPower);
        card3D.getCardIndex().getIndexedInstance().getAttackModifierFlags().addValueListener(handleListenerAttackModifierFlags);
        card3D.getCardIndex().getIndexedInstance().getCardStateFlags().addValueListener(handleListenerStateFlags);
        lastListenerOwner = card3D.getCardIndex();
    }
    
    public void removeListeners(CardIndex cardIndex)
    {
        // A card index without an instance returns before lastListenerOwner is cleared, so the
        // recorded owner is kept.
        if (cardIndex.getIndexedInstance() == null) return;
        // Removal uses the current handler fields, so it detaches only what was registered on this
        // card if no addListeners call has replaced them since.
        cardIndex.getIndexedInstance().getPower().removeValueListener(handleListenerPower);
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValueListener(handleListenerAttackModifierFlags);
        cardIndex.getIndexedInstance().getCardStateFlags().removeValueListener(handleListenerStateFlags);
        lastListenerOwner = null;
    }
    
    /**
     * カードが再配置された時などに呼び出して、リスナーの破棄と追加をします。
     */
    public void resetListeners()
    {
        // Detaches from the recorded owner rather than the current top, since after a
        // rearrangement or swap the old owner may no longer be on top or in this zone.
        if (lastListenerOwner != null) removeListeners(lastListenerOwner);
        if (getTopCard() != null) addListeners(getTopCard());
    }

    /**
     * フラグの変動があった時に、テクスチャを追加する、または削除するヘルパーメソッド。
     * @param card3D テクスチャを調整するカード3D。
     * @param oldValue フラグの元の値。
     * @param newValue フラグの新しい値。
     * @param flag フラグ値。
     * @param textureType 調整するテクスチャin UtilTextureLayer。
     */
    private void updateStateFlagTexture(
            Card3D card3D,
            int oldValue,
            int newValue,
            int flag,
            UtilTextureLayer.TextureType textureType
    ){
        //状態テクスチャを追加する。
        if((oldValue & flag) == 0 && (newValue & flag) != 0)
            card3D.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(textureType));
        //状態テクスチャを除去する。
        else if((oldValue & flag) != 0 && (newValue & flag) == 0)
            card3D.getCardMeshFace().removeTextureLayer(textureType.alias);
    }
    
    @Override
    //SIGNIゾーンの更新処理。
    //ゾーンにカードがあって、かつそれが表になっている場合、パワーなどのパラメータを更新してゾーンに出します。
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType)
    {
        //マウスが現在重なっている場合、一旦モーションを終わらせて、再開させます。
        if (getNode().isHover())
        {
            // Exit then enter stops and clears the tracers and rebuilds them for whatever card is
            // now on top.
            onMouseExited();
            onMouseEntered();
        }
        Card3D card3D = getTopCard();
        //カードが上になければ処理しない。また、アップデートがロックされているならば、特殊なモードかもしれないので処理しない。
        if (isUpdateLocked || !Card3D.isFaceUpOnField(card3D) || card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME))
        {
            zoneArrow.updateAttackModifierFlags(0);
            zoneNumbers.setVisible(false);
            //表になっているカードがない場合、ゾーンインディケーターを除去します。
            uninstallAllZoneCrossIndicators();
            //下にあるカードのインディケーターを除去する。
            //ただし、一番上のカードがゾーン扱いの場合は消さない。
            if(card3D == null || card3D.getCardIndex().getUnderType().underCategory != GameConst.CardUnderCategory.ZONE)
                getZoneUnderCardsIndicators().clearAllCardIndicators();
            return;
        }
        // From here the top card is face up on the field, has an instance without KILL_ME, and
        // updates are not locked.
        CardIndex cardIndex = card3D.getCardIndex();
        //プレビューに現在のカードが乗っているものに設定。
        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        //攻撃できる方向をオンにする。
        zoneArrow.updateAttackModifierFlags(cardIndex.getIndexedInstance().getAttackModifierFlags().getValue());
        ModifiableDouble power = cardIndex.getIndexedInstance().getPower();
        zoneNumbers.setVisible(true);
        zoneNumbers.setValue(power.getValue());
        // The color is picked from the base power against the current power.
        zoneNumbers.setColorByValue(power.getBaseValue(), power.getValue());
        // The base update runs only on this visible path; the hidden path returns before it.
        super.updateZone(rearrangeType);
    }

    /**
     * シグニゾーンの数値表示を配置する。
     * @param field 配置する{@code PlayerField}オブジェクト。
     */
    public void installZoneNumbers(PlayerField field)
    {
        // The position is copied from the zone node's current translate, offset +185 on Y and -2
        // on Z, so the zone must already be placed; later zone moves do not carry the numbers
        // along.
        zoneNumbers.setTranslate(getNode().getTransX(), getNode().getTransY() + 185.0, getNode().getTransZ() - 2.0);
        field.getChildren().add(zoneNumbers);
    }
    
    /**
     * シグニゾーンの両端に貫通を配置できるオブジェクトを配置して、それを返す。
     * @param position 貫通オブジェクトの位置。
     * @return 生成された{@code FieldZoneCrossIndicator}オブジェクト。
     */
    public FieldZoneCrossIndicator installZoneCrossIndicator(FieldZoneCrossIndicator.CrossPosition position)
    {
        // A repeat call for an installed position returns the existing indicator without adding
        // another node.
        if(zoneCrossIndicators == null)
            zoneCrossIndicators = new EnumMap<>(FieldZoneCrossIndicator.CrossPosition.class);
        else
        {
            //すでに登録されている場合、それを返す。
            if(zoneCrossIndicators.containsKey(position))
                return zoneCrossIndicators.get(position);
        }
        FieldZoneCrossIndicator crossIndicator = new FieldZoneCrossIndicator(position);
        // X lies half the zone width plus 15 left or right of the zone's X; a width of 250 gives
        // an offset of -140 or +140.
        crossIndicator.setTranslate(
                getNode().getTransX() + (position == FieldZoneCrossIndicator.CrossPosition.LEFT ? -1 : 1) * (((double)getWidth() * 0.5 + 15.0)),
                getNode().getTransY() + -24.0,
                getNode().getTransZ() - 6.0
        );
        // Added to the player field chosen by this zone's flip, the same field
        // uninstallAllZoneCrossIndicators removes from.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped()).getChildren().add(crossIndicator);
        zoneCrossIndicators.put(position, crossIndicator);
        return crossIndicator;
    }
    
    /**
     * 指定された位置にあるゾーンに設置された貫通インディケーターを返す。
     * @param position 貫通インディケーターの位置
     * @return 貫通インディケーター。なければnull
     */
    public FieldZoneCrossIndicator getZoneCrossIndicator(FieldZoneCrossIndicator.CrossPosition position)
    {
        return zoneCrossIndicators != null ? zoneCrossIndicators.get(position) : null;
    }
    
    /**
     * ゾーンに設置されたすべての貫通インディケーターを取り外す。
     */
    public void uninstallAllZoneCrossIndicators()
    {
        if(zoneCrossIndicators == null) return;
        zoneCrossIndicators.values().forEach(crossIndicator -> 
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped()).getChildren().remove(crossIndicator));
        // Setting the map to null lets the next install create a fresh one.
        zoneCrossIndicators = null;
    }

    @Override
    public void installZoneAttachedAbilitiesIndicator(PlayerField field)
    {
        // The super call sets up the indicator first; only its X is then moved, to 206.5 right of
        // the zone's X.
        super.installZoneAttachedAbilitiesIndicator(field);
        //インディケーターの位置を調整する。
        getZoneAttachedAbilitiesIndicator().setTransX(getNode().getTransX() + 174.5 + 32.0);
    }

    /**
     * ゾーンの更新をロックするか設定する。
     * ロックを解除すると、ゾーンをすぐに更新します。
     * @param set trueにするとロックされる
     */
    public void setZoneUpdateLock(boolean set)
    {
        isUpdateLocked = set;
        // Locking alone changes nothing on screen until the next updateZone; unlocking refreshes
        // immediately with a null rearrange type.
        if (!isUpdateLocked) updateZone(null);
    }

    /**
     * マウスがオーバーされたときに、攻撃先を表示します。
     */
    private void onMouseEntered()
    {
        //攻撃のフェイズかつ、カードインスタンスがいること。
        if(
                getTopCard() == null || 
                getTopCard().getCardIndex().getIndexedInstance() == null || 
                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_SIGNI
        ) return;
        // Reached only during the SIGNI attack phase with an instanced top card.
        CardIndex cardIndex = getTopCard().getCardIndex();
        //オーナーのプレイヤーロール。これは攻撃のルールチェックに関わる。
        Game.GamePlayerRole rolePlayer = cardIndex.getIndexedInstance().getCurrentOwner();
        //攻撃できない、またはアタックルールチェックが失敗している場合、アニメーションは出さない。
        if(
                cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.ATTACKING) ||
                cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(cardIndex)
                        == RuleCheck.RuleCheckState.BLOCK ||
                Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK)
                        .check(rolePlayer, cardIndex) == RuleCheck.RuleCheckState.BLOCK
        ) return;
        // The result is cast to RuleCheckCanAttackSIGNIZone, so the registry must hold that type
        // under MUST_ATTACK_SIGNI_ZONE.
        RuleCheckCanAttackSIGNIZone ruleCheck = (RuleCheckCanAttackSIGNIZone)cardIndex.getIndexedInstance().getRCRegistry().
                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE);
        //ルールチェックが複数ある場合のみ、攻撃先のアニメーション処理を行う。
        if(ruleCheck.getRuleChecksNum() > 1)
        {
            //必要に応じて、リストの初期化。
            if(aniAttackTrackers == null) aniAttackTrackers = new ArrayList<>();
            //攻撃できるポジションのグループを取り出す。これに対して処理をしていく。
            RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup group = ruleCheck.check(cardIndex);
            // Every SIGNI zone position is tested; a position that is neither ALLOW nor a CHOICE
            // attack gets no tracer.
            for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
            {
                //選択による攻撃の場合、色を変えるのに使います。
                boolean isAttackByChoice = group.getAttackState(zonePosition) == RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup.AttackZoneState.CHOICE;
                if(
                        group.getState(zonePosition) == SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW ||
                        isAttackByChoice
                ){
                    // The target is the opponent's zone at the location tied to this position.
                    Zone zoneOP = FieldData.getZoneByLocation(Game.GamePlayerRole.getOpponentRole(rolePlayer), zonePosition.location);
                    AnimationZoneTracer aniTracer = new AnimationZoneTracer(
                            this,
                            zoneOP,
                            //選択による攻撃先は、識別できるように色を変える。
                            !isAttackByChoice ? Color.RED : Color.YELLOW,
                            !isAttackByChoice ? "tracer_atk" : "tracer_ride"
                    );
                    // Tracers are appended without clearing the list, so onMouseExited must run
                    // between two enters; updateZone calls them in that order.
                    aniAttackTrackers.add(aniTracer);
                }
            }
            //登録された攻撃トレーサーを再生。
            aniAttackTrackers.forEach(AnimationZoneTracer::play);
        }
    }

    /**
     * マウスがゾーンから離れたときの処理。
     */
    private void onMouseExited()
    {
        // Nothing to stop if no tracer list has been created yet.
        if (aniAttackTrackers == null) return;
        //登録されているトレーサーを全て停止して、リストを空にします。
        aniAttackTrackers.forEach(AnimationZoneTracer::stop);
        // The list is emptied but kept for the next hover.
        aniAttackTrackers.clear();
    }

    public FieldZoneArrow getZoneArrow()
    {
        return zoneArrow;
    }

    public FieldZoneNumbers getZoneNumbers()
    {
        return zoneNumbers;
    }

    @Override
    public GameConst.CardLocation getZoneLocation()
    {
        return zoneLocation;
    }

    /**
     * 2つのゾーンのカードを入れ替えます。
     * ゾーン扱いのカードとその下にあるカードは、元のゾーンに残します。
     * @param zone1 入れ替えるゾーン
     * @param zone2 入れ替えるもう一方のゾーン
     */
    public static void transferCardListData(ZoneSIGNI zone1, ZoneSIGNI zone2)
    {
        List<Card3D> listCards1 = zone1.getZoneCardList();
        List<Card3D> listCards2 = zone2.getZoneCardList();
        //zone1の潜っているカードをすべて移す。
        int skipped1 = 0;
        // skipped1 counts cards from index 0 up to and including the first ZONE-category card, or
        // stays 0 if there is none.
        for(int i = 0; i < listCards1.size(); i++)
        {
            if(listCards1.get(i).getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE)
            {
                skipped1 = i + 1;
                break;
            }
        }
        //zone2のリストに追加する
        for(int i = 0; i < skipped1; i++)
        {
            // Those cards move in their order to the front of zone2's list.
            Card3D card3D = listCards1.removeFirst();
            listCards2.add(i, card3D);
        }
        //skipped2はskipped1よりも後にある必要がある。
        int skipped2 = 0;
        // The search starts after the moved block, so only zone2's own cards are examined.
        for(int i = skipped1; i < listCards2.size(); i++)
        {
            if(listCards2.get(i).getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE)
            {
                skipped2 = i + 1;
                break;
            }
        }
        for(int i = skipped1; i < skipped2; i++)
        {
            // Removing at skipped1 each time works because every removal shifts the following
            // cards down into that slot.
            Card3D card3D = listCards2.remove(skipped1);
            listCards1.add(i - skipped1, card3D);
        }
        //リストデータを設定。
        zone1.setZoneListData(listCards2);
        zone2.setZoneListData(listCards1);
        //すべてのアンダーカードインディケーターをクリアします。
        zone1.getZoneUnderCardsIndicators().clearAllCardIndicators();
        zone2.getZoneUnderCardsIndicators().clearAllCardIndicators();
        //貫通インディケーターをクリアします。
        zone1.uninstallAllZoneCrossIndicators();
        zone2.uninstallAllZoneCrossIndicators();
        // Every card gets its owner zone and location updated. Only cards with an instance that
        // are not ZONE-category are added back to the under-card indicators cleared above.
        for(Card3D card3D : zone1.getZoneCardList())
        {
            card3D.setOwnerZone(zone1);
            card3D.getCardIndex().setLocation(zone1.getZoneLocation());
            //ゾーン扱いのカードならばスキップ。
            if(
                    card3D.getCardIndex().getIndexedInstance() == null ||
                    card3D.getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE
            ) continue;
            //アンダーカードインディケーターの動作を適応させる。
            zone1.getZoneUnderCardsIndicators().addUnderType(card3D.getCardIndex().getUnderType());
        }
        for(Card3D card3D : zone2.getZoneCardList())
        {
            card3D.setOwnerZone(zone2);
            card3D.getCardIndex().setLocation(zone2.getZoneLocation());
            //ゾーン扱いのカードならばスキップ。
            if(
                    card3D.getCardIndex().getIndexedInstance() == null ||
                    card3D.getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE
            ) continue;
            //アンダーカードインディケーターの動作を適応させる。
            zone2.getZoneUnderCardsIndicators().addUnderType(card3D.getCardIndex().getUnderType());
        }
        //リスナーを入れ替えて、アップデートする。
        zone1.resetListeners();
        // Both resets run before either update, and each detaches its old handlers through its
        // recorded owner, which may now sit in the other zone.
        zone2.resetListeners();
        zone1.updateZone(null);
        zone2.updateZone(null);
    }

    @Override
    public void dispose()
    {
        getNode().setOnMouseEntered(null);
        getNode().setOnMouseExited(null);
        // Listeners are removed while the handler fields still hold them; the fields are nulled
        // only afterwards.
        if (getTopCard() != null) removeListeners(getTopCard().getCardIndex());
        // Stops and clears any running tracers.
        onMouseExited();
        handleListenerPower = null;
        handleListenerStateFlags = null;
        handleListenerAttackModifierFlags = null;
        lastListenerOwner = null;
        super.dispose();
    }
}
