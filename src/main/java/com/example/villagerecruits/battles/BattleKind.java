package com.example.villagerecruits.battles;

/**
 * What kind of battle is being fought.
 */
public enum BattleKind {

    SKIRMISH("skirmish"),
    BATTLEFIELD("battlefield"),
    SIEGE("siege");

    private final String key;
    BattleKind(String key) { this.key = key; }

    /** Lowercase key, used in battle messages. */
    public String key() { return key; }
}
