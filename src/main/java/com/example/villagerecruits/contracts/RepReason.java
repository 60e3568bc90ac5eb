package com.example.villagerecruits.contracts;

/** Why a player's standing with a faction changed. */
public enum RepReason {
    CONTRACT_DONE,
    CONTRACT_ABANDONED,
    FOUGHT_FOR_US,
    CONVOY_ROBBED,
    ASSASSINATION,
    VILLAGER_KILLED,
    SOLDIER_KILLED,
    PARDON
}
