// Stand-in for the tuning of how many top and bottom values a column profile ranks.
package com.valmeto.metadata.profile;

public class RankTuning extends ProfileTuning {
    private int rankCount;

    public int getRankCount() {
        return rankCount;
    }

    public void setRankCount(int rankCount) {
        this.rankCount = rankCount;
    }
}
