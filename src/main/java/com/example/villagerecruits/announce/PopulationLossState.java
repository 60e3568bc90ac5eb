package com.example.villagerecruits.announce;

public class PopulationLossState {
    public enum Notice { NONE, DECIMATED, PERISHED }
    public int peak;
    public int deaths;
    public boolean decimated;
    public boolean perished;
    public long emptySince = -1L;

    public Notice observe(int population, long now) {
        peak = Math.max(peak, population);
        // Once the village has recovered to three quarters of its peak, reset the loss tracking
        if (decimated || perished) {
            int recoveryThreshold = Math.max(1, (int) Math.ceil(peak * 0.75D));
            if (population >= recoveryThreshold) {
                deaths = 0;
                decimated = false;
                perished = false;
            }
        }
        if (population != 0) {
            emptySince = -1L;
        }
        if (deaths == 0 || peak == 0 || perished) {
            return Notice.NONE;
        }
        if (population == 0) {
            // The village must stay empty for a while before it counts as perished
            if (emptySince < 0L) {
                emptySince = now;
            }
            if (now - emptySince >= 200L) {
                perished = true;
                return Notice.PERISHED;
            }
            return Notice.NONE;
        }
        if (!decimated && peak >= 4 && population <= peak / 4 && deaths >= (int) Math.ceil(peak * 0.75D)) {
            decimated = true;
            return Notice.DECIMATED;
        }
        return Notice.NONE;
    }
}
