// Stand-in for the Recruits mod's com.talhanation.recruits.client.ClientManager: what the client side knows from the
// server (the claims, the factions, the player's recruit groups, whether fog of war is on); written from its callers
// in this project.
package com.talhanation.recruits.client;

import java.util.ArrayList;
import java.util.List;

import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsGroup;

public class ClientManager {
    public static List<RecruitsClaim> recruitsClaims = new ArrayList<>();
    public static List<RecruitsFaction> factions = new ArrayList<>();
    /** The player's own groups, as the server last sent them (copies: the client's selection stays its own). */
    public static List<RecruitsGroup> groups = new ArrayList<>();
    public static boolean configFogOfWarEnabled = true;
}
