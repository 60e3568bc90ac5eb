// Stand-in for the Recruits mod's com.talhanation.recruits.RecruitEvents: holds the recruit groups manager;
// written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsGroupsManager;

public class RecruitEvents {
    public static RecruitsGroupsManager recruitsGroupsManager = new RecruitsGroupsManager();
}
