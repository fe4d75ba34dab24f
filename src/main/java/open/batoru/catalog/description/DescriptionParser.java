package open.batoru.catalog.description;

import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.TriggerAbility;
import open.batoru.parsers.LanguageParser;

/**
 * An internal utility class for constructing and manipulating Batoru-encoded card and ability
 * description strings.
 * <p>
 *   Dynamic regions of a description are bounded by the tokens <code>{{</code> and <code>}}</code>.
 *   The text after the first {@code $} inside such a region has every {@code %1} replaced with the
 *   description returned by the ability's dynamic description handler.
 * </p>
 */
public final class DescriptionParser {

    /**
     * Returns the ability description of the specified {@link Ability} object.
     * <p>
     *   If the ability was attached by another ability and has a nested description offset, the ability description
     *   of the source stock ability is returned when it is not empty, otherwise the nested ability description is
     *   built. In all other cases the full ability description is returned.
     * </p>
     *
     * @see #getFullAbilityDescription(Ability)
     * @see #getNestedAbilityDescription(Ability)
     *
     * @param ability source ability
     * @return ability description of specified {@code ability}
     */
    public static String getAbilityDescription(Ability ability) {
        // A nested offset of -1 means there is no nested section. Such attached abilities use the
        // full description.
        if (ability.getSourceAttachAbility() != null && ability.getNestedDescriptionOffset() != -1) {
            if (ability.getSourceStockAbility() != null && !ability.getSourceStockAbility().getAbilityDescription().isEmpty()) {
                return ability.getSourceStockAbility().getAbilityDescription();
            } else {
                return DescriptionParser.getNestedAbilityDescription(ability);
            }
        } else {
            return DescriptionParser.getFullAbilityDescription(ability);
        }
    }

    /**
     * Returns the default description of the given {@code ability} from the ability description list of the indexed
     * instance of its source card, using the last entry if the ability id is out of range, or an empty string if the
     * list is empty.
     *
     * @param ability source ability
     * @return default Batoru-encoded ability description
     */
    @Deprecated
    public static String getDefaultFullAbilityDescription(Ability ability) {
        // Ids past the end are clamped to the last entry. For example, id 5 with 3 entries reads
        // index 2.
        List<String> abilityDescriptions = ability.getSourceCardIndex().getIndexedInstance().getAbilityDescriptionsList();
        return !abilityDescriptions.isEmpty()
            ? abilityDescriptions.get(Math.min(ability.getAbilityId(), abilityDescriptions.size() - 1))
            : "";
    }

    /**
     * Returns the full description of the ability.
     * <p>
     *   If a source stock ability has a non-empty ability description, that description is returned. Otherwise, if
     *   the source card has an indexed instance, the default description is returned, modified unless the ability was
     *   attached by a player role. Otherwise the cached ability description is returned.
     * </p>
     *
     * @see #getDefaultFullAbilityDescription(Ability)
     *
     * @param ability source ability
     * @return full description of ability in Batoru-encoded format
     */
    public static String getFullAbilityDescription(Ability ability) {
        if (ability.getSourceStockAbility() != null && !ability.getSourceStockAbility().getAbilityDescription().isEmpty()) {
            return ability.getSourceStockAbility().getAbilityDescription();
        } else if (ability.getSourceCardIndex().getIndexedInstance() != null) {
            String defaultDescription = DescriptionParser.getDefaultFullAbilityDescription(ability);
            // Abilities attached by a player role skip the cost and state modifiers.
            if (ability.getSourceAttachPlayerRole() != null) {
                return defaultDescription;
            } else {
                return DescriptionParser.getModifiedAbilityDescription(ability, defaultDescription);
            }
        } else {
            // Without an indexed instance, no default list exists, so the cache is the only
            // source.
            return ability.getCachedAbilityDescription();
        }
    }

    /**
     * Returns the description of an ability that was attached by another ability.
     * <p>
     *   Trigger abilities use the cached description of the attaching ability. Otherwise the chain of attaching
     *   abilities is followed to the nearest one holding nested ability descriptions, whose nested description at
     *   the ability's offset is used unless the ability is copied. Failing that, the nested description source or
     *   the full description of the attaching ability is used.
     * </p>
     *
     * @param ability source ability
     * @return ability description of the nested ability
     */
    private static String getNestedAbilityDescription(Ability ability) {
        Ability sourceAttachAbility = ability.getSourceAttachAbility();
        if (sourceAttachAbility != null) {
            // A trigger ability shows the attaching ability's cached text rather than a nested
            // section.
            if (ability instanceof TriggerAbility) {
                return sourceAttachAbility.getCachedAbilityDescription();
            } else if (sourceAttachAbility.getSourceCardIndex().getIndexedInstance() == null && ability.getCachedAbilityDescription() != null) {
                return ability.getCachedAbilityDescription();
            }
        }

        // Walk up the attach chain to the nearest ability holding nested descriptions
        while (sourceAttachAbility != null && sourceAttachAbility.getTotalNestedAbilityDescriptions() == 0) {
            sourceAttachAbility = sourceAttachAbility.getSourceAttachAbility();
        }
        // The walk ends at null when no ability in the chain holds nested descriptions. Copied
        // abilities never read the nested section.
        if (sourceAttachAbility != null && !ability.isCopied()) {
            String description = DescriptionParser.getDynamicAbilityDescription(
                ability,
                sourceAttachAbility.getNestedAbilityDescription(ability.getNestedDescriptionOffset())
            );
            return DescriptionParser.getModifiedAbilityDescription(ability, description);
        } else if (ability.getNestedDescriptionSource() == null) {
            // This reads the direct attaching ability, not the walked variable, which is null on
            // this path unless the ability is copied.
            return DescriptionParser.getModifiedAbilityDescription(ability, DescriptionParser.getFullAbilityDescription(ability.getSourceAttachAbility()));
        } else {
            // Modifiers run against the nested description source, so that ability's cost values
            // are shown.
            return DescriptionParser.getModifiedAbilityDescription(
                ability.getNestedDescriptionSource(),
                ability.getNestedDescriptionSource().getNestedAbilityDescription(ability.getNestedDescriptionOffset())
            );
        }
    }

    /**
     * Returns the description with its dynamic region filled in if the {@code ability} has a dynamic ability
     * description handler. Inside the first region bounded by <code>{{</code> and <code>}}</code>, the text after the
     * first {@code $} has every {@code %1} replaced with the handler's description and replaces the region content.
     *
     * @param ability source ability
     * @param originalDescription description to fill in
     * @return modified ability description, or {@code originalDescription} if nothing was replaced
     */
    public static String getDynamicAbilityDescription(Ability ability, String originalDescription) {
        if (ability.getDynamicAbilityDescriptionHandler() == null) {
            return originalDescription;
        }

        // Must run before the handler call below, which follows right after.
        TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);
        String dynamicDescription;
        try {
            dynamicDescription = ability.getDynamicAbilityDescriptionHandler().getDescription();
        } catch (NullPointerException ex) {
            return originalDescription;
        }

        // Only the first "{{" and the first "}}" are used. For example, "A {{x$+%1}} B" with the
        // handler text "3" becomes "A {{+3}} B": the braces stay and the text before "$" is
        // dropped.
        int tokenStart = originalDescription.indexOf("{{");
        int tokenEnd = originalDescription.indexOf("}}");
        if (tokenStart != -1 && tokenEnd != -1) {
            String dynamicString = originalDescription.substring(tokenStart + 2, tokenEnd);
            int tokenFormat = dynamicString.indexOf("$");
            // A region with no "$" is left as it is.
            if (tokenFormat != -1) {
                String formattedString = dynamicString.substring(tokenFormat + 1).replace("%1", dynamicDescription);
                return originalDescription.substring(0, tokenStart + 2)
                    + formattedString
                    + originalDescription.substring(tokenEnd);
            }
        }

        return originalDescription;
    }

    /**
     * Returns the description of the referenced {@link Ability} with its ener cost modifier applied, disabled if the
     * ability is use limited, and with its recollect section disabled if the recollect is not fulfilled.
     *
     * @param ability source ability
     * @param description description to modify
     * @return modified description
     */
    private static String getModifiedAbilityDescription(Ability ability, String description) {
        // The cost is rewritten first, so the disabled and recollect wrappers enclose the
        // rewritten text. The recollect wrapper is applied inside any disabled block.
        if (ability.getEnerCostDescriptionModifier() != null) {
            description = ability.getEnerCostDescriptionModifier().processModifier(ability, description);
        }
        if (ability.isUseLimited()) {
            description = DisabledDescriptionModifier.INSTANCE.processModifier(ability, description);
        }
        if (ability.hasRecollect() && !ability.isRecollectFulfilled()) {
            description = UnfulfilledRecollectDescriptionModifier.INSTANCE.processModifier(ability, description);
        }

        return description;
    }

    /**
     * Returns the text between the first and last "||" with its first character upper-cased. For
     * example, "a||foo||b" gives "Foo". With fewer than two markers the input is returned as is.
     */
    public static String getActionReplacementAbilityDescription(String description) {
        int tokenStart = description.indexOf("||");
        int tokenEnd = description.lastIndexOf("||");
        if (tokenStart == -1 || tokenEnd == -1 || tokenStart == tokenEnd) {
            return description;
        }

        return Character.toUpperCase(description.charAt(tokenStart + 2)) + description.substring(tokenStart + 3, tokenEnd);
    }

    /**
     * Splits the description of the referenced {@link CardIndex} context's card into the descriptions of its abilities
     * and assigns them, along with any extra description preceding the first ability, to the indexed instance.
     *
     * @param cardIndex source card
     */
    public static void assignCardAbilityDescriptions(CardIndex cardIndex) {
        CardConst.CardType cardType = cardIndex.getCardReference().getType();
        String description = cardIndex.getCardReference().getDescription();

        StringBuilder abilityDescription = new StringBuilder();
        StringBuilder extraAbilityDescription = new StringBuilder();
        // Spell, arts and piece text starts at ability 0. For other types the text before the
        // first ability marker goes to the extra description.
        int currentAbilityIndex = (cardType == CardConst.CardType.SPELL || cardType == CardConst.CardType.ARTS || cardType == CardConst.CardType.PIECE) ? 0 : -1;
        int nestedLevels = 0;
        int maxNestedLevels = 0;

        for (int i = 0; i < description.length(); i++) {
            // '\0' marks the positions before the start and past the end.
            char prevChar = i != 0 ? description.charAt(i - 1) : '\0';
            char currentChar = description.charAt(i);
            char nextChar = i != description.length() - 1 ? description.charAt(i + 1) : '\0';

            // "@>" opens a nested section. "@@" closes one only inside a nesting and only when not
            // preceded by '~'.
            if (currentChar == '@') {
                if (nextChar == '>') {
                    // At top level, the pending ability text is flushed before the nested section
                    // starts.
                    if (nestedLevels == 0) {
                        addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), 0, maxNestedLevels);
                        abilityDescription = new StringBuilder();
                    }

                    nestedLevels++;
                    if (nestedLevels > maxNestedLevels) {
                        maxNestedLevels = nestedLevels;
                    }

                    // The outermost "@>" is dropped from the text. Deeper ones are kept so the
                    // nested text keeps its own markers.
                    if (nestedLevels == 1) {
                        i++;
                        continue;
                    }
                    abilityDescription.append("@>");
                    i++;
                    continue;
                } else if (nextChar == '@' && prevChar != '~' && nestedLevels > 0) {
                    // The closing "@@" of the outermost level is dropped. Deeper closes are kept.
                    if (nestedLevels != 1) {
                        abilityDescription.append(currentChar);
                        abilityDescription.append(nextChar);
                    }
                    addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), nestedLevels, maxNestedLevels);
                    abilityDescription = new StringBuilder();
                    nestedLevels--;

                    i++;
                    continue;
                }
            }

            // An ability boundary is a marker character at the start of the text or line, or after
            // '@' or '>', followed by E, A, U, C or L. The other forms are "~@", '~' before any of
            // the listed characters, and '=' with H, I, D or X at the very start.
            boolean isSpecialChar = currentChar == '@' || currentChar == '+' || currentChar == '\\' || currentChar == '^';
            boolean isValidNextChar = nextChar == 'E' || nextChar == 'A' || nextChar == 'U' || nextChar == 'C' || nextChar == 'L';
            boolean isSpecialSequence = (
                (prevChar == '\0' || prevChar == '\n' || prevChar == '@' || prevChar == '>') && isSpecialChar && isValidNextChar
            ) || (
                currentChar == '~' && nextChar == '@'
            ) || (
                prevChar == '\0' && currentChar == '=' && (nextChar == 'H' || nextChar == 'I' || nextChar == 'D')
            ) || (
                prevChar == '\0' && currentChar == '=' && nextChar == 'X'
            ) || (
                currentChar == '~' && (nextChar == '#' || nextChar == '>' || nextChar == '!' || nextChar == '{' || nextChar == '[' || nextChar == '|')
            );
            
            if (isSpecialSequence) {
                addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), nestedLevels, maxNestedLevels);
                abilityDescription = new StringBuilder();
                // Inside a nested section a boundary splits nested descriptions but keeps the same
                // ability index.
                if (nestedLevels == 0) {
                    currentAbilityIndex++;
                }
            }

            // Index -1 means no ability has started yet.
            if (currentAbilityIndex != -1) {
                abilityDescription.append(currentChar);
            } else {
                extraAbilityDescription.append(currentChar);
            }
        }

        if (!extraAbilityDescription.isEmpty()) {
            cardIndex.getIndexedInstance().setInitialExtraDescription(extraAbilityDescription.toString());
        }

        // Flushes the text after the last boundary.
        addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), nestedLevels, maxNestedLevels);
    }

    /**
     * Assigns the given sub-string representing a selected range of characters in the full ability description to the
     * respective element in the referenced {@link CardIndex}'s ability description list.
     *
     * @see #assignCardAbilityDescriptions(CardIndex)
     *
     * @param cardIndex card whose indexed instance receives the description
     * @param abilityIndex index of ability to assign the full description sub-string to
     * @param description full description sub-string to assign
     * @param nestedLevels number of current sub-ability layers applied
     * @param maxNestedLevels number of maximum sub-ability layers
     */
    private static void addAbilityDescription(CardIndex cardIndex, int abilityIndex, String description, int nestedLevels, int maxNestedLevels) {
        // Text before any ability (negative index) and empty pieces are ignored.
        if (abilityIndex < 0 || description.isEmpty()) {
            return;
        }

        List<String> descriptions = cardIndex.getIndexedInstance().getAbilityDescriptionsList();
        if (nestedLevels == 0) {
            Ability ability = abilityIndex < cardIndex.getIndexedInstance().getAbilityList().size() ? cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex) : null;
            // An ability that already holds nested descriptions gets this text appended to its
            // entry. Otherwise add() appends, which relies on the list size equalling
            // abilityIndex.
            if (ability != null && ability.getTotalNestedAbilityDescriptions() > 0) {
                String oldDescription = descriptions.get(abilityIndex);
                descriptions.set(abilityIndex, oldDescription + description);
            } else {
                descriptions.add(description);
            }

        } else {
            String oldDescription = descriptions.get(abilityIndex);
            if (descriptions.size() < nestedLevels) {
                // The nested text is put back into the parent entry inside "@>" and "@@" and also
                // recorded as a nested description.
                descriptions.set(abilityIndex, oldDescription + "@>" + description + "@@");

                Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex);
                ability.addNestedAbilityDescription(description);

                int start = description.indexOf("@>");
                if (start != -1) {
                    int end = description.indexOf("@@");
                    // Also records the first inner section. For example, "a@>b@@c" adds "b", and
                    // with no "@@" the text runs to the end.
                    description = description.substring(start + "@>".length(), end != -1 ? end : description.length());
                    ability.addNestedAbilityDescription(description);
                }
            } else {
                Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex);
                // At the deepest level the text becomes a new wrapped nested entry.
                if (nestedLevels >= maxNestedLevels) {
                    descriptions.set(abilityIndex, oldDescription + "@>" + description + "@@");
                    ability.addNestedAbilityDescription(description);
                } else {
                    // At a shallower level the text goes before the entry's final "@@". For
                    // example, "x@>y@@" plus "z" gives "x@>yz@@". The nested entry two from the
                    // end is extended to match.
                    descriptions.set(abilityIndex, oldDescription.substring(0, oldDescription.length() - 2) + description + "@@");
                    ability.appendNestedAbilityDescription(ability.getTotalNestedAbilityDescriptions() - 2, description + "@@");
                }
            }
        }
    }

    /**
     * Uses "@+|+" when both cards have the same current owner and "@-|-" otherwise. The name comes
     * from the source card, or from the cached name when that card or its reference is null, or is
     * the self label when it is the same card. The header is closed by "`]@@@".
     */
    public static void appendCardAttachedAbilityHeader(StringBuilder description, CardIndex cardIndex, Ability sourceAttachAbility) {
        description
            .append(cardIndex.getCurrentOwnerSafe() == sourceAttachAbility.getSourceCardIndex().getCurrentOwnerSafe() ? "@+|+" : "@-|-")
            .append(LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_BY"))
            .append(" `")
            .append(cardIndex != sourceAttachAbility.getSourceCardIndex() ? (
                sourceAttachAbility.getSourceCardIndex() != null && sourceAttachAbility.getSourceCardIndex().getCardReference() != null
                    ? sourceAttachAbility.getSourceCardIndex().getCardReference().getName()
                    : sourceAttachAbility.getCachedSourceCardName()
                )
                : "<" + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_SELF") + ">"
            ).append("`]@@@");
    }

    /**
     * Appends a craft or relay label, depending on the card flags, and the use timing marks of the card (except for
     * resona cards) to the {@code description} string.
     *
     * @param description description string to append to
     * @param cardObject card object
     */
    public static void appendCardHeader(StringBuilder description, Card cardObject) {
        // Craft wins over relay, so at most one label is written.
        if ((cardObject.getCardFlags() & CardConst.CardFlag.CRAFT) != 0) {
            description.append("[[").append(LanguageParser.getString("CARD_TEXT_CRAFT")).append("]]\n\n");
        } else if ((cardObject.getCardFlags() & CardConst.CardFlag.RELAY) != 0) {
            description.append("[[").append(LanguageParser.getString("CARD_TEXT_RELAY")).append("]]\n\n");
        }

        int useTiming = cardObject.getUseTiming();
        // Zero timing and resona cards get no marks. Otherwise each set timing bit writes one
        // line, followed by a blank line.
        if (useTiming != 0 && cardObject.getType() != CardConst.CardType.RESONA) {
            if ((useTiming & CardConst.UseTiming.MAIN) != 0) {
                description.append("=M\n");
            }
            if ((useTiming & CardConst.UseTiming.ATTACK) != 0) {
                description.append("=A\n");
            }
            if ((useTiming & CardConst.UseTiming.SPELLCUTIN) != 0) {
                description.append("=S\n");
            }
            description.append("\n");
        }
    }

    /**
     * Integer.MAX_VALUE renders as the infinity sign. Digits come from a localized comma list that
     * needs at least 10 entries, and split(..., -1) keeps empty ones. Negatives have '-' doubled
     * and always take the multi-digit path. A digit entry longer than one character leaves
     * multi-digit numbers in ASCII.
     */
    public static String formatNumber(int number) {
        if (number == Integer.MAX_VALUE) {
            return "\u221e";
        }

        String[] digits = LanguageParser.getString("CARD_TEXT_DYNAMIC_DIGIT_FORMAT").split(",", -1);
        if (number >= 0 && number <= 9) {
            return digits[number];
        } else {
            String numberString = String.valueOf(number);
            if (number < 0) {
                numberString = numberString.replace("-", "--");
            }

            if (digits[0].length() > 1) {
                return numberString;
            }

            StringBuilder result = new StringBuilder();
            for (char c : numberString.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    // Subtracting 0x30 maps '0'..'9' to indices 0..9. For example, 12 becomes
                    // digits[1] + digits[2].
                    result.append(digits[c - 0x30]);
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        }
    }

    public static String formatSeparator() {
        return LanguageParser.getString("CARD_TEXT_DYNAMIC_SEPARATOR");
    }

    public static String formatQuotes(String string) {
        // The quotes string needs at least two characters, the opening and the closing quote
        // around the backtick-marked text.
        String quotes = LanguageParser.getString("CARD_TEXT_DYNAMIC_QUOTES");
        return quotes.charAt(0) + "`" + string + "`" + quotes.charAt(1);
    }

    /**
     * Static methods only, so no instances are made.
     */
    private DescriptionParser() { }

}
