package com.example.villagerecruits.contracts;

/** The kinds of work a contract board offers. */
public enum ContractType {
    /** Kill hostile mobs near the village. */
    CULL_MOBS,
    /** Kill soldiers of the target faction. */
    BOUNTY,
    /** Kill attackers near the besieged centre. */
    BREAK_SIEGE,
    /** Kill the named player. */
    HUNT
}
