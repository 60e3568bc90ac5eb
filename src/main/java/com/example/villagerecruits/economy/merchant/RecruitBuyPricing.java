package com.example.villagerecruits.economy.merchant;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The recruit types a village sells, by Recruits entity id, with their labels and
 * the base price of hiring a patrolling one (recruit 4, bowman 6, crossbowman 8,
 * shieldman 10, horseman 20, nomad 19). The extra classes are never patrol-bought.
 */
public final class RecruitBuyPricing {
    private RecruitBuyPricing() {}

    /** Entity id (in the recruits namespace) to label, in menu order. */
    public static final Map<String, String> LABELS = new LinkedHashMap<>();
    private static final Map<String, Integer> PATROL_BASE = new LinkedHashMap<>();

    static {
        put("recruit", "Recruit", 4);
        put("bowman", "Bowman", 6);
        put("crossbowman", "Crossbowman", 8);
        put("recruit_shieldman", "Shieldman", 10);
        put("horseman", "Horseman", 20);
        put("nomad", "Nomad", 19);
        put("captain", "Captain", -1);
        put("siege_engineer", "Siege Engineer", -1);
    }

    private static void put(String type, String label, int patrolBase) {
        LABELS.put(type, label);
        PATROL_BASE.put(type, patrolBase);
    }

    /** Base price of hiring a patrolling recruit of this type; -1 when it is not sold that way. */
    public static int patrolBaseFor(String type) {
        return type == null ? -1 : PATROL_BASE.getOrDefault(type, -1);
    }

    /** The label of a type, or the raw id when unknown. */
    public static String labelFor(String type) {
        if (type == null) return "";
        return LABELS.getOrDefault(type, type);
    }
}
