/*
 * Collects abilities triggered by game events into one bucket per player and resolves them one at
 * a time through the game's action queue. It also tracks the idle or busy state, which locks
 * player input, and recomputes constant effects across both players' fields. Events enter through
 * processAbilities or processAbilitiesAndWait, which log them and let each bucket prepare matching
 * abilities, the turn player's bucket first. resolveWaitingEffects and setEffectAsCompleted then
 * schedule the next resolution, always preferring the turn player's bucket, until nothing remains.
 * updateConstantAbilities replays events that constant abilities deferred through
 * callConstantModifierEvent, and then resolves them in one pass.
 */
package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEffectProcessComplete;
import open.batoru.core.gameplay.actions.ActionEffectProcessResolveNext;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.ConstantEffect;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class EffectProcessing implements Disposable {
	/**
	 * One-shot callbacks, drained and discarded by handleFinished.
	 */
	private final ConcurrentLinkedQueue<Runnable> handlers = new ConcurrentLinkedQueue<>();
	private final Map<Game.GamePlayerRole,EffectBucket> effectBuckets = new EnumMap<>(Game.GamePlayerRole.class);
    /**
     * Events raised by constant abilities during an update, keyed by source ability and grouped
     * into lists that share one event class. They are replayed and then cleared near the end of
     * updateConstantAbilities.
     */
    private final Map<Ability,List<List<GameEvent>>> constantModCalledEvents = new ConcurrentHashMap<>();
    /**
     * One-shot jobs drained at the very end of each constant-ability update.
     */
    private final ConcurrentLinkedQueue<Runnable> handlersConstantUpdatePostProcessingJobs = new ConcurrentLinkedQueue<>();
	/**
	 * While this is non-null and waiting for the opponent, resolveWaitingEffects only schedules
	 * the opponent's cut-in abilities, and setEffectAsCompleted schedules nothing.
	 */
	private CutInResponse currentCutInResponse;
	/**
	 * Remembers an end request that arrived while no cut-in response existed, so it can be
	 * consumed later.
	 */
	private boolean shouldEndCutInResponsePrematurely;
	private boolean isIdle = true;

    public EffectProcessing() {
        // Both roles get a bucket here, and the lookups below rely on that. After dispose the map
        // is empty, so these lookups return null.
        effectBuckets.put(Game.GamePlayerRole.HOST, new EffectBucket(Game.GamePlayerRole.HOST));
        effectBuckets.put(Game.GamePlayerRole.GUEST, new EffectBucket(Game.GamePlayerRole.GUEST));
    }

	public void setCutInResponse(CutInResponse cutInResponse) {
		this.currentCutInResponse = cutInResponse;
	}

	public CutInResponse getCutInResponse() {
		return currentCutInResponse;
	}

	/**
	 * With no active response the request is not dropped but stored as a flag.
	 */
	public void endCutInResponse() {
		if (currentCutInResponse != null) {
			currentCutInResponse.endResponse();
		}
		else {
			shouldEndCutInResponsePrematurely = true;
		}
	}

	/**
	 * Read-and-clear: each stored end request yields true exactly once, and later calls return
	 * false.
	 */
	public boolean checkShouldEndCutInResponsePrematurely() {
		if (shouldEndCutInResponsePrematurely) {
			shouldEndCutInResponsePrematurely = false;
			return true;
		}

		return false;
	}

    /**
     * Queues the triggered abilities and then starts resolution, which only proceeds if the
     * processor is currently idle.
     */
    public void processAbilities(GameEvent... events) {
        internalProcessAbilities(events);
        resolveWaitingEffects();
    }

    /**
     * Queues only. The caller must trigger resolveWaitingEffects later, as updateConstantAbilities
     * does after replaying all deferred events.
     */
    public void processAbilitiesAndWait(GameEvent... events) {
        internalProcessAbilities(events);
    }

    private void internalProcessAbilities(GameEvent... events) {
        // An empty call neither logs nor touches the buckets.
        if (events.length == 0) {
            return;
        }

        EffectBucket bucketTurnPlayer = effectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayer());
        EffectBucket bucketTurnPlayerOpponent = effectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());

        // Every event is recorded in the game log before any bucket prepares abilities for it.
        for (GameEvent event : events) {
            Game.getCurrentGame().getGameLog().addRecord(event);
        }

        for (GameEvent event : events) {
            // A null entry only skips the debug print; it is still logged and handed to both
            // buckets.
            if (event != null) {
                Log.printMessage("@CALL: " + event.getId());
            }

            // For each event the turn player's bucket prepares before the opponent's.
            bucketTurnPlayer.prepareAbilities(event);
            bucketTurnPlayerOpponent.prepareAbilities(event);
        }
    }

    public void resolveWaitingEffects() {
        // Re-entry guard: while an effect chain is running, further calls do nothing and the chain
        // continues through setEffectAsCompleted.
        if (!isIdle()) {
            return;
        }

		// During a pending cut-in, only the opponent of the source bucket's owner may act. Their
		// next ability is scheduled only if its active use timing has the SPELLCUTIN bit set.
		// Otherwise the method returns and the state stays idle.
		if (currentCutInResponse != null && currentCutInResponse.isWaitingForOpponentResponse()) {
			EffectBucket bucketCutInOpponent = effectBuckets.get(Game.GamePlayerRole.getOpponentRole(currentCutInResponse.getSourceEffectBucket().getOwner()));
			Ability nextAbility = bucketCutInOpponent.getNextAbility();

			if (nextAbility != null && (nextAbility.getActiveUseTiming().getValue() & CardConst.UseTiming.SPELLCUTIN) != 0x0) {
                setAsIdle(false);
				Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketCutInOpponent));
			}

			return;
		}

        // Busy is marked before scheduling, so any nested call returns at the idle check.
        setAsIdle(false);

        EffectBucket bucketTurnPlayer = effectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayer());
        EffectBucket bucketTurnPlayerOpponent = effectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());

        // Turn player first. If both buckets are empty, handleFinished runs straight away and
        // flips the state back to idle.
        if (bucketTurnPlayer.getAbilitiesNum() > 0) {
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayer));
        }
        else if (bucketTurnPlayerOpponent.getAbilitiesNum() > 0) {
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayerOpponent));
        }
        else {
            handleFinished();
        }
    }

    /**
     * Marks the current effect done and chooses what runs next. During a pending cut-in it
     * schedules nothing and the processor stays busy.
     */
    public void setEffectAsCompleted(EffectBucket sourceBucket) {
        sourceBucket.setEffectAsCompleted();

        if (currentCutInResponse != null && currentCutInResponse.isWaitingForOpponentResponse()) {
            return;
        }


        EffectBucket bucketTurnPlayer = effectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayer());
        EffectBucket bucketTurnPlayerOpponent = effectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());

        // Same turn-player-first priority as resolveWaitingEffects. When nothing is left, it
        // queues a completion action instead of calling handleFinished directly, so completion
        // happens in action-queue order.
        if (bucketTurnPlayer.hasNextAbility()) {
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayer));
        }
        else if (bucketTurnPlayerOpponent.hasNextAbility()) {
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayerOpponent));
        }
        else {
            Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessComplete());
        }
    }

    /**
     * The bucket is chosen by the ability owner's role, not by whose turn it is.
     */
    public EffectBucket getSourceBucket(Ability ability) {
        return getPlayerBucket(ability.getAbilityOwner());
    }

    public EffectBucket getTurnPlayerBucket() {
        return getPlayerBucket(Game.getCurrentGame().getGameRules().getTurnPlayer());
    }

    public EffectBucket getTurnPlayerOpponentBucket() {
        return getPlayerBucket(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());
    }

    public EffectBucket getPlayerBucket(Game.GamePlayerRole rolePlayer) {
        return effectBuckets.get(rolePlayer);
    }

    public void handleFinished() {
        // Idle is set before the handlers run, so a handler that queues new events can start
        // resolving them immediately.
        setAsIdle(true);

		Runnable handler;
		// Polling until empty also runs handlers that are added by other handlers during this
		// loop.
		while ((handler = handlers.poll()) != null) {
			handler.run();
		}
	}

    /**
     * Null is ignored. A handler registered while already idle still waits for the next
     * handleFinished.
     */
    public void setOnEffectProcessingFinished(Runnable handler) {
		if (handler != null) {
			handlers.add(handler);
		}
    }

    /**
     * Idle unlocks player input and busy locks it. The same flag is also reported to the
     * idle-state coordinator.
     */
    public void setAsIdle(boolean set) {
        isIdle = set;
        Game.getCurrentGame().getPlayerControl().setLocked(!set); //lock player input while effects are being processed

        if (!set) {
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
        }
        else {
            Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(this);
        }
    }

    public boolean isIdle() {
        return isIdle;
    }

    /**
     * Counts as complete when idle and either a cut-in response exists, regardless of queued
     * abilities, or neither bucket has a next ability.
     */
    public boolean isComplete() {
        return isIdle() && (currentCutInResponse != null || (!effectBuckets.get(Game.GamePlayerRole.HOST).hasNextAbility() && !effectBuckets.get(Game.GamePlayerRole.GUEST).hasNextAbility()));
    }

    /**
     * Appends to the caller's list without clearing it. Zone order is SIGNI zones, LRIG, both
     * assist zones, key, check, ener, main trash, LRIG trash, reveal, main deck, hand, look, LRIG
     * deck, and finally player-level abilities.
     */
    public void cacheAvailableAbilities(List<Ability> cacheAbilities, Game.GamePlayerRole rolePlayer) {
        PlayerField fieldPlayer = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
			// Index of the top card. A stack of 3 gives 2, and the loop then visits 2, 1, 0 with 2
			// as the top card.
			int totalCards = fieldPlayer.getSIGNIZone(zonePosition).getTotalCards() - 1;

			for (int ii = totalCards; ii >= 0; ii--) {
				Card3D card = fieldPlayer.getSIGNIZone(zonePosition).getZoneCardList().get(ii);

				if (card.getCardIndex().getIndexedInstance() != null) {
					for (int iii = 0; iii < card.getCardIndex().getIndexedInstance().getAbilityList().size(); iii++) {
						Ability ability = card.getCardIndex().getIndexedInstance().getAbilityList().get(iii);

						// Example with totalCards 2: a face-down card at index 1 keeps an
						// ActionAbility, since it passes the face and non-ConstantEffect checks. A
						// face-up ConstantEffect that is not a ConstantAbility is kept only at
						// index 2.
						if ((card.getCardIndex().isFaceUp() || ability instanceof ConstantAbility || ability instanceof ActionAbility) //face-down cards only contribute constant and action abilities
							&& (ii == totalCards || !(ability instanceof ConstantEffect) || ability instanceof ConstantAbility)) { //make sure we use the top SIGNI to process Continuous Abilities; continuous Abilities as such can still activate.
							cacheAbilities.add(ability);
						}
					}
				}
			}
		}

        // LRIG stack read from top index down; every ability is taken regardless of face state.
        for (int i = fieldPlayer.getLRIGZone().getTotalCards() - 1; i >= 0; i--) {
            Card3D card = fieldPlayer.getLRIGZone().getZoneCardList().get(i);

            if (card.getCardIndex().getIndexedInstance() != null) {
                cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
            }
        }

        // Assist zones are only read when occupied.
        if (FieldZone.isOccupied(fieldPlayer.getLRIGAssistZoneLeft())) {
            for (int i = fieldPlayer.getLRIGAssistZoneLeft().getTotalCards() - 1; i >= 0; i--) {
                Card3D card = fieldPlayer.getLRIGAssistZoneLeft().getZoneCardList().get(i);

                if (card.getCardIndex().getIndexedInstance() != null) {
                    cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
                }
            }
        }

        if (FieldZone.isOccupied(fieldPlayer.getLRIGAssistZoneRight())) {
            for (int i = fieldPlayer.getLRIGAssistZoneRight().getTotalCards() - 1; i >= 0; i--) {
                Card3D card = fieldPlayer.getLRIGAssistZoneRight().getZoneCardList().get(i);

                if (card.getCardIndex().getIndexedInstance() != null) {
                    cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
                }
            }
        }

        for (Card3D card : fieldPlayer.getKeyZone().getZoneCardList()) {
            if (card.getCardIndex().getIndexedInstance() == null) {
                continue;
            }

            cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
        }

		for (int i = fieldPlayer.getCheckZone().getTotalCards() - 1; i >= 0; i--) {
			Card3D card = fieldPlayer.getCheckZone().getZoneCardList().get(i);

			if (card.getCardIndex().getIndexedInstance() != null) {
				cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
			}
		}

        for (Card3D card : fieldPlayer.getEnerZone().getZoneCardList()) {
            if (card.getCardIndex().getIndexedInstance() == null) {
                continue;
            }

            cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
        }

        // Main trash and main deck are read from index 0 upward.
        for (int i = 0; i < fieldPlayer.getTrashZone(Deck.DeckType.MAIN).getTotalCards(); i++) {
            Card3D card = fieldPlayer.getTrashZone(Deck.DeckType.MAIN).getZoneCardList().get(i);

            if (card.getCardIndex().getIndexedInstance() != null) {
                cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
            }
        }

        for (Card3D card : fieldPlayer.getTrashZone(Deck.DeckType.LRIG).getZoneCardList()) {
            if (card.getCardIndex().getIndexedInstance() == null) {
                continue;
            }

            cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
        }

        for (Card3D card : fieldPlayer.getRevealZone().getZoneCardList()) {
            if (card.getCardIndex().getIndexedInstance() == null) {
                continue;
            }

            cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
        }

        for (int i = 0; i < fieldPlayer.getDeckZone(Deck.DeckType.MAIN).getTotalCards(); i++) {
            Card3D card = fieldPlayer.getDeckZone(Deck.DeckType.MAIN).getZoneCardList().get(i);

            if (card.getCardIndex().getIndexedInstance() != null) {
                cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
            }
        }

        for (Card3D card : fieldPlayer.getHand().getZoneCardList()) {
            if (card.getCardIndex().getIndexedInstance() == null) {
                continue;
            }

            cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
        }

        for (Card3D card : fieldPlayer.getLookZone().getZoneCardList()) {
            if (card.getCardIndex().getIndexedInstance() == null) {
                continue;
            }

            cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList());
        }

        for (int i = 0; i < fieldPlayer.getDeckZone(Deck.DeckType.LRIG).getTotalCards(); i++) {
            Card3D card = fieldPlayer.getDeckZone(Deck.DeckType.LRIG).getZoneCardList().get(i);

			if (card.getCardIndex().getIndexedInstance() != null) {
				// Cards in the LRIG deck contribute only constant and check-zone abilities.
				cacheAbilities.addAll(card.getCardIndex().getIndexedInstance().getAbilityList().stream()
						.filter((ability) -> ability instanceof ConstantAbility || ability instanceof CheckZoneAbility)
						.toList()
				);
			}
        }

        // Abilities attached to the player rather than to a card are added last.
        cacheAbilities.addAll(Game.getCurrentGame().getPlayerGameData(rolePlayer).getPlayerAbilities());
    }

	/**
	 * Synchronized, so two updates cannot interleave. The turn player's abilities are collected
	 * first, and that order survives among equal priorities.
	 */
	public synchronized void updateConstantAbilities() {
		List<Ability> cacheAbilities = new ArrayList<>();
		Game.GamePlayerRole player = Game.getCurrentGame().getGameRules().getTurnPlayer();
		Game.GamePlayerRole playerOpponent = Game.GamePlayerRole.getOpponentRole(player);

		cacheAvailableAbilities(cacheAbilities, player);
		cacheAvailableAbilities(cacheAbilities, playerOpponent);

        // Ascending priority. Stream sorting is stable, so effects with equal priority keep their
        // collection order.
        cacheAbilities.stream()
                .filter(ConstantEffect.class::isInstance)
                .map(ConstantEffect.class::cast)
                .sorted(Comparator.comparingInt(ConstantEffect::getPriority))
                .forEach(ConstantEffect::update);

		// Runs after all constant effects, so dynamic costs are computed from the already modified
		// state.
		cacheAbilities.stream()
                .filter(CheckZoneAbility.class::isInstance)
                .map(CheckZoneAbility.class::cast)
                .forEach(CheckZoneAbility::updateDynamicCost);

		// Visual refresh of both player fields is handed to FX.run rather than done inline.
		FX.run(() -> {
            UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getVisualStateCoordinator().update();
            UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getVisualStateCoordinator().update();
        });

        // Each same-class group is tagged with its position and size, so three events give (0,3),
        // (1,3), (2,3). They are queued one by one without resolving.
        for (Ability sourceAbility : constantModCalledEvents.keySet()) {
            for (List<GameEvent> events : constantModCalledEvents.get(sourceAbility)) {
                for (int i = 0; i < events.size(); i++) {
                    GameEvent event = events.get(i);
                    event.setAtOnce(i, events.size());
                    processAbilitiesAndWait(event);
                }
            }
        }

        // A single resolution pass covers all replayed events, and only then is the map emptied.
        if (!constantModCalledEvents.isEmpty()) {
            resolveWaitingEffects();
            constantModCalledEvents.clear();
        }

        Runnable handler;
        // Post-processing jobs run once, after the replayed events were handed to resolution.
        while ((handler = handlersConstantUpdatePostProcessingJobs.poll()) != null) {
            handler.run();
        }
	}

    public synchronized void updateConstantAbilitiesUnsafe() {
        // Unsafe mode in TargetFilter is on only for the duration of this update.
        TargetFilter.setIsUnsafeMode(true);
        updateConstantAbilities();
        TargetFilter.setIsUnsafeMode(false);
    }

    public void addConstantUpdatePostProcessingJob(Runnable job) {
        handlersConstantUpdatePostProcessingJobs.add(job);
    }

    /**
     * Groups deferred events per source ability by exact event class, compared against each list's
     * first event. A second event of the same class joins the existing list, and a new class
     * starts a new list.
     */
    public void callConstantModifierEvent(ConstantAbility sourceAbility, GameEvent event) {
        // -1 means the ability is known but has no list for this class. -2 means the ability is
        // not in the map yet.
        int arrayId = -1;

        if (constantModCalledEvents.get(sourceAbility) != null) {
            for (int i = 0; i < constantModCalledEvents.get(sourceAbility).size(); i++) {
                if (constantModCalledEvents.get(sourceAbility).get(i).getFirst().getClass().equals(event.getClass())) {
                    arrayId = i;
                    break;
                }
            }
        }
        else {
            arrayId = -2;
        }

        if (arrayId < 0) {
            List<GameEvent> listEvent = new ArrayList<>();
            listEvent.add(event);

            // Only a new ability needs an outer list created before the event's list is added.
            if (arrayId == -2) {
                constantModCalledEvents.put(sourceAbility, new ArrayList<>());
            }

            constantModCalledEvents.get(sourceAbility).add(listEvent);
        }
        else {
            constantModCalledEvents.get(sourceAbility).get(arrayId).add(event);
        }
    }

    @Override
    public void dispose() {
        // Pending finish handlers are dropped and never run. Each bucket is disposed before the
        // map is emptied.
        handlers.clear();
        effectBuckets.values().forEach(EffectBucket::dispose);
        effectBuckets.clear();
        constantModCalledEvents.clear();
        handlersConstantUpdatePostProcessingJobs.clear();
        currentCutInResponse = null;
    }
}
