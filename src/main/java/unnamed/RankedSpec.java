package unnamed;

import java.util.Objects;

/**
 * This is a stanza found in an IP Spec List, it defines a specific host, or range of IP addresses,
 * etc.
 */
public abstract class RankedSpec implements Comparable<RankedSpec> {

    /**
     * Defaults for the no-argument constructor are no spec, rank 0 and ident -1.
     */
    private IpDefinition spec = null;
    private int rank = 0;
    private int ident = -1;

    public RankedSpec() {
    }

    public RankedSpec(int ident, int rank, IpDefinition spec) {
        this.ident = ident;
        this.rank = rank;
        this.spec = spec;
    }

    /**
     * Compare the two items based on their rank in the list. Higher ranks move toward the top and
     * lower ranks move toward the bottom.
     *
     */
    @Override
    public int compareTo(RankedSpec other) {
        // Higher rank sorts first. Example: ranks 1, 5, 3 sort to 5, 3, 1. Equal ranks compare as
        // 0 even when spec or ident differ, so a sorted set keeps only one of them.
        if (rank < other.rank) {
            return 1;
        } else if (rank > other.rank) {
            return -1;
        }
        return 0;
    }

    public IpDefinition getSpec() {
        return spec;
    }

    public void setSpec(IpDefinition spec) {
        this.spec = spec;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getIdent() {
        return ident;
    }

    public void setIdent(int ident) {
        this.ident = ident;
    }

    /**
     * Get the implementing classes key.
     *
     * @return An object that serves as the implementing class's key.
     */
    public abstract Object getKey();

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.spec);
        hash = 29 * hash + this.rank;
        hash = 29 * hash + this.ident;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so two different subclasses are never equal, even with
        // the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RankedSpec other = (RankedSpec) obj;
        if (this.rank != other.rank) {
            return false;
        }
        if (this.ident != other.ident) {
            return false;
        }
        if (!Objects.equals(this.spec, other.spec)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ipspec=" + spec + ", rank=" + rank + ", ident=" + ident;
    }
}
