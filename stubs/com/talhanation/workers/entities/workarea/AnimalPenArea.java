// Stand-in for the Workers mod's com.talhanation.workers.entities.workarea.AnimalPenArea: a pen of one kind of
// animal, with its breeding, slaughter and head-count settings; written from its callers in this project.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AnimalPenArea extends AbstractWorkAreaEntity {
    public enum AnimalTypes { COW, SHEEP, PIG, CHICKEN }

    private AnimalTypes animalType = AnimalTypes.COW;
    private boolean special;
    private boolean breed;
    private boolean slaughter;
    private int maxAnimals = 8;

    public AnimalPenArea(EntityType<? extends AnimalPenArea> type, Level level) {
        super(type, level);
    }

    public AnimalTypes getAnimalType() { return animalType; }
    public void setAnimalType(AnimalTypes type) { this.animalType = type; }
    public boolean getSpecial() { return special; }
    public void setSpecial(boolean b) { this.special = b; }
    public boolean getBreed() { return breed; }
    public void setBreed(boolean b) { this.breed = b; }
    public boolean getSlaughter() { return slaughter; }
    public void setSlaughter(boolean b) { this.slaughter = b; }
    public int getMaxAnimals() { return maxAnimals; }
    public void setMaxAnimals(int n) { this.maxAnimals = n; }
}
