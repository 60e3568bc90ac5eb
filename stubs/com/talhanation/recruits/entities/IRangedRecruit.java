// Stand-in for the Recruits mod's com.talhanation.recruits.entities.IRangedRecruit: marks the recruits that shoot;
// written from its callers in this project.
package com.talhanation.recruits.entities;

public interface IRangedRecruit {
}
