package com.example.villagerecruits.technology;

/** The branches of the technology tree. */
public enum TechCategory {
    MILITARY("Military"),
    LOGISTICS("Logistics"),
    AGRICULTURE("Agriculture"),
    FRONTIER("Frontier");

    /** The branch's name as the editor shows it. */
    public final String display;

    TechCategory(String display) {
        this.display = display;
    }
}
